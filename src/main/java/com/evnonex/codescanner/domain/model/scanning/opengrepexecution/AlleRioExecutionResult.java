/*
 * Records what came back from running an AlleRioCommand: the command itself, the exit code, the
 * captured stdout and stderr lines, and what the library prepass found. Exit-code helpers classify
 * the run. Because every field is final, withLibraryPrepass attaches data from an
 * AlleRioLibraryDetectionResult by building a new instance rather than changing this one.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

/**
 * Outcome of one AlleRio run plus optional library-prepass data. A selected rule file count of -1
 * marks that no prepass ran.
 */
@SuppressWarnings("checkstyle:HiddenField")
public final class AlleRioExecutionResult {

    private final AlleRioCommand command;
    private final int exitCode;
    private final List<String> stdoutLines;
    private final List<String> stderrLines;
    private final List<String> libraryPrepassDetectedLibraries;
    /**
     * Holds the size of the selected rule file list or the -1 sentinel; any negative value reads
     * as no prepass.
     */
    private final int libraryPrepassSelectedRuleFileCount;

    public AlleRioExecutionResult(AlleRioCommand command,
                                   int exitCode,
                                   List<String> stdoutLines,
                                   List<String> stderrLines) {
        // Fills in an empty library list and -1, so results created here report
        // libraryPrepassExecuted as false.
        this(command, exitCode, stdoutLines, stderrLines, List.of(), -1);
    }

    @ConstructorProperties({
            "command",
            "exitCode",
            "stdoutLines",
            "stderrLines",
            "libraryPrepassDetectedLibraries",
            "libraryPrepassSelectedRuleFileCount"
    })
    public AlleRioExecutionResult(AlleRioCommand command,
                                   int exitCode,
                                   List<String> stdoutLines,
                                   List<String> stderrLines,
                                   List<String> libraryPrepassDetectedLibraries,
                                   int libraryPrepassSelectedRuleFileCount) {
        // The command and the three lists are required. List.copyOf throws on a null line or
        // library name. exitCode and the rule file count are stored unchecked.
        Objects.requireNonNull(command, "command is required");
        Objects.requireNonNull(stdoutLines, "stdoutLines are required");
        Objects.requireNonNull(stderrLines, "stderrLines are required");
        Objects.requireNonNull(libraryPrepassDetectedLibraries, "libraryPrepassDetectedLibraries are required");
        List<String> copiedStdoutLines = List.copyOf(stdoutLines);
        List<String> copiedStderrLines = List.copyOf(stderrLines);
        List<String> copiedLibraries = List.copyOf(libraryPrepassDetectedLibraries);
        this.command = command;
        this.exitCode = exitCode;
        this.stdoutLines = copiedStdoutLines;
        this.stderrLines = copiedStderrLines;
        this.libraryPrepassDetectedLibraries = copiedLibraries;
        this.libraryPrepassSelectedRuleFileCount = libraryPrepassSelectedRuleFileCount;
    }

    /**
     * Exit codes 0 and 1 both count as success, with 1 also meaning findings were found; any other
     * code, such as 2 or -1, is a failure.
     */
    public boolean successful() {
        return exitCode == 0 || exitCode == 1;
    }

    /**
     * True only for exit code 1, so a successful run with exit code 0 reports no findings.
     */
    public boolean findingsFound() {
        return exitCode == 1;
    }

    public boolean libraryPrepassExecuted() {
        // Example: the four-argument constructor stores -1, giving false, while a prepass that
        // selected zero rule files stores 0, giving true.
        return libraryPrepassSelectedRuleFileCount >= 0;
    }

    /**
     * Keeps the command, exit code and output lines, replacing only the two prepass fields;
     * calling it twice keeps the second detection result. The count comes from
     * selectedRuleFiles().size(), which is never negative, so the returned value always reports
     * the prepass as executed.
     */
    public AlleRioExecutionResult withLibraryPrepass(AlleRioLibraryDetectionResult libraryDetectionResult) {
        Objects.requireNonNull(libraryDetectionResult, "libraryDetectionResult is required");
        return new AlleRioExecutionResult(
                command,
                exitCode,
                stdoutLines,
                stderrLines,
                libraryDetectionResult.detectedLibraries(),
                libraryDetectionResult.selectedRuleFiles().size()
        );
    }

    public AlleRioCommand command() {
        return command;
    }

    public AlleRioCommand getCommand() {
        return command;
    }

    public int exitCode() {
        return exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }

    public List<String> stdoutLines() {
        return stdoutLines;
    }

    public List<String> getStdoutLines() {
        return stdoutLines;
    }

    public List<String> stderrLines() {
        return stderrLines;
    }

    public List<String> getStderrLines() {
        return stderrLines;
    }

    public List<String> libraryPrepassDetectedLibraries() {
        return libraryPrepassDetectedLibraries;
    }

    public List<String> getLibraryPrepassDetectedLibraries() {
        return libraryPrepassDetectedLibraries;
    }

    public int libraryPrepassSelectedRuleFileCount() {
        return libraryPrepassSelectedRuleFileCount;
    }

    public int getLibraryPrepassSelectedRuleFileCount() {
        return libraryPrepassSelectedRuleFileCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AlleRioExecutionResult that = (AlleRioExecutionResult) obj;
        // All six properties take part, so two runs with the same command and output but different
        // prepass data are unequal.
        return Objects.equals(this.command, that.command) &&
                Objects.equals(this.exitCode, that.exitCode) &&
                Objects.equals(this.stdoutLines, that.stdoutLines) &&
                Objects.equals(this.stderrLines, that.stderrLines) &&
                Objects.equals(this.libraryPrepassDetectedLibraries, that.libraryPrepassDetectedLibraries) &&
                Objects.equals(this.libraryPrepassSelectedRuleFileCount, that.libraryPrepassSelectedRuleFileCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                command,
                exitCode,
                stdoutLines,
                stderrLines,
                libraryPrepassDetectedLibraries,
                libraryPrepassSelectedRuleFileCount
        );
    }

    @Override
    public String toString() {
        return "AlleRioExecutionResult[" +
                "command=" + command + ", " +
                "exitCode=" + exitCode + ", " +
                "stdoutLines=" + stdoutLines + ", " +
                "stderrLines=" + stderrLines + ", " +
                "libraryPrepassDetectedLibraries=" + libraryPrepassDetectedLibraries + ", " +
                "libraryPrepassSelectedRuleFileCount=" + libraryPrepassSelectedRuleFileCount + ']';
    }

}
