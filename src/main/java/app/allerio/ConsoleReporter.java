/*
 * Writes the run's console output to standard output: license status, the resolved configuration,
 * the AlleRio preparation, running and execution summaries, and the skipped or reused notices. The
 * only instance state is the verbose flag, read by printConfig, and the AnalysisReportWriter to
 * which the statistics, group and report methods pass their views. The date helpers turn ISO-8601
 * instants or dates into an English "MMM d, uuuu" form, and they treat null, blank and the em-dash
 * placeholder as missing. Execution-phase lines are wrapped in ANSI red codes, while their closing
 * blank line is plain.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.licensing.LicenseValidationResult;
import com.evnonex.codescanner.presentation.cli.enums.ScanMode;

import java.io.PrintWriter;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

/**
 * Console output for the scanner CLI: license status, configuration, AlleRio preparation and
 * execution summaries. The instance methods hand analysis output to an AnalysisReportWriter, while
 * most static methods write directly to System.out.
 */
public final class ConsoleReporter {
    /**
     * Locale.ENGLISH keeps month abbreviations in English whatever the default locale is.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MMM d, uuuu",
            Locale.ENGLISH);
    private final boolean verbose;
    public final AnalysisReportWriter analysisWriter;

    public ConsoleReporter() {
        // Verbose by default, so printConfig always shows the Skip AlleRio line.
        this(true);
    }

    public ConsoleReporter(boolean verbose) {
        this.analysisWriter = new AnalysisReportWriter();
        this.verbose = verbose;
    }

    public static void printLicense(LicenseValidationResult result) {
        // developerMode is checked first, so it wins if unlicensedMode is also set. Only the
        // remaining case prints the full license details, with raw values and no date formatting.
        if (result.developerMode()) {
            System.out.println("License: not required");
        } else if (result.unlicensedMode()) {
            System.out.println("License: not installed; limited file scan "
                    + result.eligibleFiles() + "/" + result.fileLimit());
        } else {
            System.out.println("License: active"
                    + " (id=" + result.licenseId()
                    + ", activationWindow=" + result.activationStartsAt() + ".." + result.activationEndsAt()
                    + ", activatedAt=" + result.activatedAt()
                    + ", trialDays=" + result.trialDurationDays()
                    + ", validUntil=" + result.validUntil()
                    + ", repositories=" + result.repositoriesUsed() + "/" + result.repositoryLimit()
                    + ", eligibleFiles=" + result.eligibleFiles() + "/" + result.fileLimit()
                    + ")");
        }
    }

    public static void printRow(PrintWriter writer, String label, String value) {
        // Left-aligns the label in a 24-character column; "Status", for example, gets 18 spaces
        // before the colon, and longer labels push the colon to the right.
        writer.printf("%-24s: %s%n", label, value);
    }

    public static void printEscapedLine(PrintWriter writer, String label, String value) {
        // Backslashes are doubled before line breaks are escaped, so the backslashes added for \n
        // and \r are not doubled again. A value of "a", a line break and "b" prints as label=a\nb
        // on one line.
        writer.println(label + "=" + value.replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("\r", "\\r"));
    }

    public static String describeValidity(LicenseView view) {
        // Returns "Not available" only when both ends are missing. A view from
        // LicenseViewMapper.toLicenseView holds em dashes in both activation fields, which count
        // as missing, so it yields "Not available". If just one end is present, the missing side
        // prints as an em dash.
        if (isMissingText(view.activationStartsAt) && isMissingText(view.activationEndsAt)) {
            return "Not available";
        }
        return formatDateRange(view.activationStartsAt, view.activationEndsAt);
    }

    public static String formatDateRange(String start, String end) {
        // The two formatted dates are joined by an en dash with a space on each side.
        return formatDate(start) + " \u2013 " + formatDate(end);
    }

    public static String formatDate(String date) {
        if (isMissingText(date)) {
            // Null, blank or em-dash input prints as an em dash instead of being parsed.
            return "\u2014";
        }
        try {
            // Tries an ISO-8601 instant first, such as one ending in Z, and formats its UTC
            // calendar day, so the printed day doesn't depend on the machine's time zone.
            return dateFormat.format(Instant.parse(date).atZone(ZoneOffset.UTC));
        } catch (DateTimeParseException parseError) {
            try {
                // Falls back to a plain ISO year-month-day date. Text that is neither form is
                // printed unchanged instead of failing.
                return LocalDate.parse(date).format(dateFormat);
            } catch (DateTimeParseException localDateError) {
                return date;
            }
        }
    }

    private static boolean isMissingText(String text) {
        // Also treats the em dash as missing, because LicenseViewMapper.orDash and formatDate use
        // it as the placeholder for an absent value.
        return text == null
                || text.isBlank()
                || "\u2014".equals(text);
    }

    public final void printConfig(CommandLineOptions options) {
        System.out.println("PQC Code Scanner Service");
        System.out.println("========================");
        // Picks the mode in priority order: help, then a set project path, then an explicitly
        // given results path, and otherwise unconfigured.
        System.out.println("Mode           : " + (options.helpRequested ? ScanMode.HELP
                : options.projectPath != null ? ScanMode.PROJECT
                        : options.resultsPathProvided ? ScanMode.RESULTS : ScanMode.UNCONFIGURED));
        System.out.println("Project Path   : " + valueOrNotSet(options.projectPath));
        System.out.println("Results Path   : " + options.resultsPath);
        System.out.println("Output Path    : " + options.outputDirectory);
        System.out.println("Language       : " + valueOrNotSet(options.language));
        System.out.println("Project Name   : " + options.projectName);
        System.out.println("Project Version: " + options.projectVersion);
        System.out.println("AlleRio       : " + alleRioLabel(options.alleRioExecutable));
        System.out.println("Java          : " + options.javaExecutable);
        System.out.println("Skip Folders   : " + joinSkipFolders(options.skipFolders));
        // This line is hidden in non-verbose mode unless skipping is actually on, so a default run
        // doesn't show "Skip AlleRio: false".
        if (verbose || options.skipAlleRioExecution) {
            System.out.println("Skip AlleRio  : " + options.skipAlleRioExecution);
        }
        System.out.println();
    }

    public static void printAlleRioPreparation(AlleRioPreparationCliView summary) {
        System.out.println("AlleRio Preparation");
        System.out.println("--------------------");
        System.out.println("Language       : " + summary.language + " (" + summary.languageSource + ")");
        System.out.println("Rules Directory: " + summary.rulesDirectory);
        System.out.println("Rules Source   : " + summary.rulesSource);
        System.out.println("AlleRio       : " + alleRioLabel(summary.alleRioExecutable));
        System.out.println("Java           : " + summary.javaExecutable);
        System.out.println("Skip Folders   : " + joinSkipFolders(summary.skipFolders));
        System.out.println("Runner Status  : ready for execution");
        List<String> warnings = summary.warnings;
        if (!warnings.isEmpty()) {
            System.out.println("Warnings:");
            for (String warning : warnings) {
                System.out.println("  - " + warning);
            }
        }
        System.out.println();
    }

    public static void printAlleRioExecution(AlleRioExecutionCliView summary) {
        printRed("AlleRio Execution");
        printRed("------------------");
        printRed("Command      : " + String.join(" ", summary.commandArguments));
        printRed("Rule Files   : " + summary.ruleFileCount);
        // A negative selected-rule-file count suppresses the prepass line.
        if (summary.libraryPrepassSelectedRuleFileCount >= 0) {
            printRed("Library Prepass : detected="
                    + summary.libraryPrepassDetectedLibraries
                    + ", selectedRuleFiles="
                    + summary.libraryPrepassSelectedRuleFileCount);
        }
        printRed("Results Path : " + summary.resultsPath);
        printRed("Exit Code    : " + summary.exitCode);
        // findingsFound is checked before successful, so a run with findings reports "success with
        // findings" whatever successful holds.
        printRed("Status       : "
                + (summary.findingsFound ? "success with findings"
                        : summary.successful ? "success" : "failed"));
        // Only the line counts are shown here, next to the note that the lines were streamed
        // above.
        printRed("Live Output  : stdout "
                + summary.stdoutLines.size()
                + " lines, stderr "
                + summary.stderrLines.size()
                + " lines streamed above");
        System.out.println();
    }

    public static void printAlleRioRunning(AlleRioExecutionStartCliView summary) {
        printRed("AlleRio Execution: running");
        printRed("Rules Dir    : " + summary.rulesDirectory);
        printRed("Results Path : " + summary.resultsPath);
        printRed("Status       : waiting for AlleRio process to exit");
        System.out.println();
    }

    /**
     * These three methods forward to AnalysisReportWriter, so callers need only this reporter.
     */
    public final void printStatistics(AnalysisStatisticsView statistics) {
        analysisWriter.printStatistics(statistics);
    }

    public final void printOperationGroups(List<OperationGroupCliView> groups) {
        analysisWriter.printOperationGroups(groups);
    }

    public final void printReport(ReportGenerationCliView report) {
        analysisWriter.printReport(report);
    }

    public static void printAlleRioSkipped(String reason) {
        // The reason is printed as given; a null reason prints as "null" through string
        // concatenation.
        System.out.println("AlleRio Preparation: skipped");
        System.out.println("Reason              : " + reason);
        System.out.println();
    }

    public static void printAlleRioReused(String reusedResults) {
        System.out.println("AlleRio Execution: skipped");
        System.out.println("Reason            : temporary dev workaround is enabled");
        System.out.println("Reusing Results   : " + reusedResults);
        System.out.println();
    }

    private static String valueOrNotSet(Object value) {
        // Only null counts as unset here, so blank text is shown as it is, unlike the
        // isMissingText checks.
        return value == null ? "(not set)" : value.toString();
    }

    private static String alleRioLabel(String executable) {
        // An empty or blank path means the executable will be looked up on PATH. This matches the
        // empty-string default from CliParser.alleRioPathFromEnv.
        return isMissingValue(executable) ? "auto-detect from PATH" : executable;
    }

    private static boolean isMissingValue(String value) {
        // Unlike isMissingText, an em dash counts as a real value here.
        return value == null || value.isBlank();
    }

    private static String joinSkipFolders(List<String> folders) {
        // An empty list prints "(none)"; otherwise the entries are joined with ", " in list order.
        return folders.isEmpty() ? "(none)" : String.join(", ", folders);
    }

    // Wraps the text in ANSI red color codes.
    private static void printRed(String text) {
        // ESC[31m switches to red and ESC[0m resets all attributes, so output that follows is not
        // coloured. Terminals without ANSI support show the codes literally.
        System.out.println("\u001b[31m" + text + "\u001b[0m");
    }
}
