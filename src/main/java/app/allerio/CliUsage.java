/*
 * Writes a fixed help text to standard output, grouped under headings for scan input, output,
 * engine and license options. The only parts that vary are the language list, read from
 * SupportedLanguage at print time, and the developer flag chosen at construction.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

/**
 * Prints the command-line usage. The developer-only option is listed only in developer mode.
 */
public final class CliUsage {
    /**
     * Fixed for the life of the instance; it decides whether the engine section also lists the
     * skip-execution switch.
     */
    private final boolean developerMode;

    public CliUsage(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public final void printUsage() {
        System.out.println("Usage: java -jar <scanner>.jar [options] [project-path]");
        System.out.println();
        System.out.println("Scan input:");
        System.out.println("  -p, --project <path>        Project folder or single source file to scan");
        System.out.println("  -f, --file <path>           Source file to scan; repeat for up to 5 files");
        // The language ids are computed on each call, so the help follows SupportedLanguage
        // without edits here.
        System.out.println("  -l, --language <id>         Language: " + SupportedLanguage.supportedIds());
        System.out.println("                              (detected from the project when omitted)");
        System.out.println("      --skip-folder <path>    Folder under the project to leave out; repeatable");
        System.out.println("  -r, --results <path>        Read existing AlleRio JSON results instead of scanning");
        System.out.println();
        System.out.println("Output:");
        // The defaults named in this text are only descriptions; if the real defaults change
        // elsewhere, these lines need matching edits.
        System.out.println("  -o, --output <dir>          Report directory (default: output)");
        System.out.println("  -n, --name <name>           Project name in the reports");
        System.out.println("  -v, --version <version>     Project version in the reports");
        System.out.println();
        System.out.println("Engine:");
        // The documented lookup order is the option, then the named environment variable, then a
        // PATH search; this class only prints that order.
        System.out.println("      --allerio-path <path>   AlleRio executable (default: POSTQ_ALLERIO_PATH, then PATH)");
        System.out.println("      --java-path <path>      Java executable (default: POSTQ_JAVA_PATH, then java)");
        // Only the printed text depends on this flag, since nothing here parses or accepts
        // options.
        if (developerMode) {
            // The option and its value are too long for the description column, so the description
            // goes on the next line, indented to that column.
            System.out.println("      --skip-allerio-execution <true|false>");
            System.out.println("                              Reuse the results file instead of running AlleRio");
        }
        System.out.println();
        System.out.println("License:");
        System.out.println("      --license-file <path>   License file to use");
        System.out.println("      --license-content <text> License content to use");
        System.out.println("      --license-status        Check the license and print its status");
        System.out.println("      --about                 Print product and license information");
        System.out.println("      --about-properties      Print product and license information as key=value lines");
        System.out.println("  -h, --help                  Print this help");
    }
}
