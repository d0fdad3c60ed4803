/*
 * Turns command-line tokens into a mutable CliOptions object created through a parser instance.
 * Each token is passed to parseArgument, which handles the --name=value options and the single
 * positional project path; argumentAt and pathArgumentAt read an option value given as the next
 * token. Defaults come from the static paths, the parser's skip flag and two environment variables
 * read when the options object is created. normalizePath and normalizePaths turn relative paths
 * into absolute, normalized ones against the working directory.
 */
package app.allerio;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses command-line arguments into CliOptions. The skipAlleRioDefault value is the starting
 * value for each new options object.
 */
public final class CliParser {
    /**
     * These defaults are relative and only become concrete paths once resolved against the working
     * directory, for example by normalizePath.
     */
    static final Path defaultProjectPath = Paths.get(".");

    static final Path defaultResultsPath =
            Paths.get("output", "allerio-results", "allerio-results.json");

    static final Path defaultOutputPath =
            Paths.get("output");

    public final boolean skipAlleRioDefault;

    public CliParser() {
        // Without an argument, AlleRio execution is skipped by default.
        this(true);
    }

    public CliParser(boolean skipAlleRioDefault) {
        this.skipAlleRioDefault = skipAlleRioDefault;
    }

    /**
     * Inner class, so each instance takes skipAlleRioDefault from the enclosing parser.
     * Environment defaults are read when an instance is created.
     */
    public final class CliOptions {
        public Path projectPath = defaultProjectPath;

        public final List<Path> inputPaths =
                new ArrayList<>();

        public Path resultsPath = defaultResultsPath;

        public Path outputDirectory = defaultOutputPath;

        public String language;

        public final List<String> skipFolders =
                new ArrayList<>();

        public String projectName = "scanned-application";

        public String projectVersion = "1.0.0";


        /**
         * Empty when POSTQ_ALLERIO_PATH is unset or blank; ConsoleReporter shows that empty value
         * as auto-detect from PATH.
         */
        public String alleRioExecutable =
                alleRioPathFromEnv();

        public String javaExecutable = javaPathFromEnv();


        public boolean skipAlleRioExecution = skipAlleRioDefault;

        public boolean helpRequested;

        public boolean resultsPathProvided;

        public boolean projectPathLocked;

        public boolean projectPathProvided;

        public final void addSkipFolder(String folder) {

            // A --skip-folder= with nothing, or only spaces, after the equals sign is rejected
            // here instead of being stored as an empty entry.
            if (folder == null || folder.isBlank()) {
                throw new IllegalArgumentException("Missing value for --skip-folder");
            }

            // Trims the value and switches backslashes to forward slashes, so " build\gen "
            // becomes "build/gen". Duplicates are kept.
            String normalizedFolder =
                    folder.trim().replace('\\', '/');

            skipFolders.add(normalizedFolder);
        }
    }

    public static void parseArgument(String argument, CliOptions options) {

        // The four prefixed options are tested before the generic dash check below, so they are
        // never reported as unknown. Prefix matching is case-sensitive.
        if (argument.startsWith("--skip-allerio-execution=")) {

            options.skipAlleRioExecution =
                    parseBoolean(
                            argument.substring("--skip-allerio-execution=".length()),
                            "--skip-allerio-execution"
                    );

            return;
        }

        if (argument.startsWith("--skip-folder=")) {

            options.addSkipFolder(
                    argument.substring("--skip-folder=".length())
            );

            return;
        }

        if (argument.startsWith("--java-path=")) {

            // The text after the equals sign is stored as it is, even when empty.
            options.javaExecutable =
                    argument.substring("--java-path=".length());

            return;
        }

        if (argument.startsWith("--allerio-path=")) {

            // As with --java-path, an empty value replaces the environment default with an empty
            // string, which ConsoleReporter then labels as auto-detect.
            options.alleRioExecutable =
                    argument.substring("--allerio-path=".length());

            return;
        }

        // Rejects any other dash-prefixed token here, including a bare "-" or "--skip-folder"
        // written without "=".
        if (argument.startsWith("-")) {

            throw new IllegalArgumentException(
                    "Unknown option: " + argument
            );
        }

        Path path = Paths.get(argument);

        // Only one positional path is accepted. A second path fails, as does a path after the
        // project path was locked or after input paths were added, so a later token can't silently
        // replace an earlier choice.
        if (options.projectPathProvided
                || options.projectPathLocked
                || !options.inputPaths.isEmpty()) {

            throw new IllegalArgumentException(
                    "Project path was provided more than once"
            );
        }

        options.projectPath = path;
        options.projectPathProvided = true;
    }

    public static String argumentAt(String[] args, int index, String option) {

        // Unlike ArgumentValidator.requireValue, this returns a blank value at the index instead
        // of rejecting it; only running past the end of the array fails.
        if (index >= args.length) {
            throw new IllegalArgumentException(
                    "Missing value for " + option
            );
        }

        return args[index];
    }

    public static Path pathArgumentAt(String[] args, int index, String option) {
        return Paths.get(argumentAt(args, index, option));
    }

    public static boolean parseBoolean(String value, String option) {

        // Matching is case-insensitive but strict: "TRUE" and "false" are accepted, while "yes",
        // "1" or an empty string throw with the option and value in the message.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }

        if ("false".equalsIgnoreCase(value)) {
            return false;
        }

        throw new IllegalArgumentException(
                "Invalid boolean value for "
                        + option
                        + ": "
                        + value
        );
    }

    public static String toLowerRoot(String value) {
        // Locale.ROOT keeps the result independent of the default locale, so "I" lowers to "i"
        // even under a Turkish locale.
        return value.toLowerCase(Locale.ROOT);
    }

    public static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }

        // Resolves the path against the working directory, then removes "." and ".." parts, so
        // "./a/../b" becomes "<cwd>/b". A null path is returned as null.
        return path.toAbsolutePath().normalize();
    }

    static String alleRioPathFromEnv() {

        String value =
                System.getenv("POSTQ_ALLERIO_PATH");

        if (value == null || value.isBlank()) {
            return "";
        }

        return value;
    }

    static String javaPathFromEnv() {

        String value =
                System.getenv("POSTQ_JAVA_PATH");

        // Falls back to "java", so the executable is looked up on PATH when POSTQ_JAVA_PATH is
        // unset or blank.
        if (value == null || value.isBlank()) {
            return "java";
        }

        return value;
    }

    public static List<Path> normalizePaths(List<Path> paths) {

        List<Path> normalized =
                new ArrayList<>();

        // Keeps the input order and size, and a null entry comes back as null through
        // normalizePath.
        for (Path path : paths) {

            normalized.add(
                    normalizePath(path)
            );
        }

        return normalized;
    }
}
