/*
 * Holds parsed command-line settings as one value: project and results paths, output directory,
 * scan targets, language, project name and version, executables, skip folders and three flags. The
 * constructor does no validation beyond what List.copyOf imposes, so every reference field except
 * the two lists may be null. Callers read most values through the public final fields or the
 * matching getters; scanTargetPaths is reachable only through its getter. equals, hashCode and
 * toString cover all thirteen fields.
 */
package app.allerio;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public final class CommandLineOptions {
    public final Path projectPath;
    /**
     * Set only in the constructor, to an unmodifiable copy, and read through getScanTargetPaths.
     */
    private List<Path> scanTargetPaths;
    public final Path resultsPath;
    public final Path outputDirectory;
    public final String language;
    public final String projectName;
    public final String projectVersion;
    public final String alleRioExecutable;
    public final String javaExecutable;
    public final List<String> skipFolders;
    public final boolean helpRequested;
    /**
     * Stored independently of resultsPath. Nothing here derives one from the other, so resultsPath
     * may be non-null while this flag is false.
     */
    public final boolean resultsPathProvided;
    public final boolean skipAlleRioExecution;

    public CommandLineOptions(
            Path projectPath,
            List<Path> scanTargetPaths,
            Path resultsPath,
            Path outputDirectory,
            String language,
            String projectName,
            String projectVersion,
            String alleRioExecutable,
            String javaExecutable,
            List<String> skipFolders,
            boolean helpRequested,
            boolean resultsPathProvided,
            boolean skipAlleRioExecution
    ) {
        // There are no null checks: null paths and strings are stored as is, and only the two
        // lists fail fast.
        this.projectPath = projectPath;
        // List.copyOf throws NullPointerException for a null list or any null path inside it, so
        // passing no targets means passing an empty list.
        this.scanTargetPaths = List.copyOf(scanTargetPaths);
        this.resultsPath = resultsPath;
        this.outputDirectory = outputDirectory;
        this.language = language;
        this.projectName = projectName;
        this.projectVersion = projectVersion;
        this.alleRioExecutable = alleRioExecutable;
        this.javaExecutable = javaExecutable;
        // The same rule as for scanTargetPaths applies: a null list or a null entry throws, while
        // duplicates and order are kept.
        this.skipFolders = List.copyOf(skipFolders);
        this.helpRequested = helpRequested;
        this.resultsPathProvided = resultsPathProvided;
        this.skipAlleRioExecution = skipAlleRioExecution;
    }

    public final Path getProjectPath() {return projectPath;}

    /**
     * Returns the stored unmodifiable list itself; callers cannot change it, so no copy is made on
     * each call.
     */
    public final List<Path> getScanTargetPaths() {return scanTargetPaths;}

    public final Path getResultsPath() {return resultsPath;}

    public final Path getOutputDirectory() {return outputDirectory;}

    public final String getLanguage() {return language;}

    public final String getAlleRioExecutable() {return alleRioExecutable;}

    public final String getJavaExecutable() {return javaExecutable;}

    public final List<String> getSkipFolders() {return skipFolders;}

    public final boolean isSkipAlleRioExecution() {return skipAlleRioExecution;}

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommandLineOptions other = (CommandLineOptions) o;
        // The list fields compare in order, so the same scan targets given in another order make
        // the options unequal.
        return Objects.equals(projectPath, other.projectPath)
                && Objects.equals(scanTargetPaths, other.scanTargetPaths)
                && Objects.equals(resultsPath, other.resultsPath)
                && Objects.equals(outputDirectory, other.outputDirectory)
                && Objects.equals(language, other.language)
                && Objects.equals(projectName, other.projectName)
                && Objects.equals(projectVersion, other.projectVersion)
                && Objects.equals(alleRioExecutable, other.alleRioExecutable)
                && Objects.equals(javaExecutable, other.javaExecutable)
                && Objects.equals(skipFolders, other.skipFolders)
                && Objects.equals(helpRequested, other.helpRequested)
                && Objects.equals(resultsPathProvided, other.resultsPathProvided)
                && Objects.equals(skipAlleRioExecution, other.skipAlleRioExecution);
    }

    @Override
    public final int hashCode() {
        // Objects.hash runs over the same thirteen fields that equals compares. Null fields count
        // as 0 inside it, so the lack of validation does not break hashing.
        return Objects.hash(projectPath, scanTargetPaths, resultsPath, outputDirectory, language, projectName, projectVersion, alleRioExecutable, javaExecutable, skipFolders, helpRequested, resultsPathProvided, skipAlleRioExecution);
    }

    @Override
    public final String toString() {
        return "CommandLineOptions[" +
                "projectPath=" + projectPath + ", " +
                "scanTargetPaths=" + scanTargetPaths + ", " +
                "resultsPath=" + resultsPath + ", " +
                "outputDirectory=" + outputDirectory + ", " +
                "language=" + language + ", " +
                "projectName=" + projectName + ", " +
                "projectVersion=" + projectVersion + ", " +
                "alleRioExecutable=" + alleRioExecutable + ", " +
                "javaExecutable=" + javaExecutable + ", " +
                "skipFolders=" + skipFolders + ", " +
                "helpRequested=" + helpRequested + ", " +
                "resultsPathProvided=" + resultsPathProvided + ", " +
                "skipAlleRioExecution=" + skipAlleRioExecution +
                ']';
    }
}
