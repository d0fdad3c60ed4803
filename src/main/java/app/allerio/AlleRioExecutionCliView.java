/*
 * Carries the result of one run as public final fields set once in the constructor, which checks
 * the required references and copies the four string lists into unmodifiable lists before storing
 * anything. equals, hashCode and toString each read all ten fields, so two views built from equal
 * inputs compare equal and hash alike. Reading a list field never needs a defensive copy, since
 * the stored lists cannot be changed.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Immutable summary of one AlleRio run for CLI output. The four list fields are required and
 * copied, so a null list or a null element inside one is rejected. resultsPath is also required.
 * The int fields are stored without range checks.
 */
public final class AlleRioExecutionCliView {
    /**
     * Unmodifiable copy: calling add or set on it throws UnsupportedOperationException, and later
     * changes to the caller's list do not show here.
     */
    public final List<String> commandArguments;
    public final Path resultsPath;
    public final int ruleFileCount;
    public final int exitCode;
    /**
     * successful and findingsFound are taken as given, and nothing here derives them from
     * exitCode, so a view with exitCode 0 and successful false can be built.
     */
    public final boolean successful;
    public final boolean findingsFound;
    public final List<String> libraryPrepassDetectedLibraries;
    public final int libraryPrepassSelectedRuleFileCount;
    public final List<String> stdoutLines;
    public final List<String> stderrLines;

    /**
     * Names the constructor parameters in order for tools that read
     * java.beans.ConstructorProperties. This array must change whenever a parameter is added,
     * removed or moved, or those tools will bind values to the wrong parameters.
     */
    @ConstructorProperties({"commandArguments", "resultsPath", "ruleFileCount", "exitCode", "successful", "findingsFound", "libraryPrepassDetectedLibraries", "libraryPrepassSelectedRuleFileCount", "stdoutLines", "stderrLines"})
    public AlleRioExecutionCliView(
            List<String> commandArguments,
            Path resultsPath,
            int ruleFileCount,
            int exitCode,
            boolean successful,
            boolean findingsFound,
            List<String> libraryPrepassDetectedLibraries,
            int libraryPrepassSelectedRuleFileCount,
            List<String> stdoutLines,
            List<String> stderrLines
    ) {
        // The explicit checks come first so a null list fails with a message naming the field,
        // rather than with the message-less NullPointerException that List.copyOf would throw.
        Objects.requireNonNull(commandArguments, "commandArguments are required");
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        Objects.requireNonNull(libraryPrepassDetectedLibraries, "libraryPrepassDetectedLibraries are required");
        Objects.requireNonNull(stdoutLines, "stdoutLines are required");
        Objects.requireNonNull(stderrLines, "stderrLines are required");
        var commandArgumentsCopy = List.copyOf(commandArguments);
        var libraryPrepassDetectedLibrariesCopy = List.copyOf(libraryPrepassDetectedLibraries);
        var stdoutLinesCopy = List.copyOf(stdoutLines);
        var stderrLinesCopy = List.copyOf(stderrLines);
        this.commandArguments = commandArgumentsCopy;
        this.resultsPath = resultsPath;
        this.ruleFileCount = ruleFileCount;
        this.exitCode = exitCode;
        this.successful = successful;
        this.findingsFound = findingsFound;
        this.libraryPrepassDetectedLibraries = libraryPrepassDetectedLibrariesCopy;
        this.libraryPrepassSelectedRuleFileCount = libraryPrepassSelectedRuleFileCount;
        this.stdoutLines = stdoutLinesCopy;
        this.stderrLines = stderrLinesCopy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlleRioExecutionCliView other = (AlleRioExecutionCliView) o;
        // Lists compare element by element in order, so the same stdout lines in a different order
        // make two views unequal. Objects.equals on the int and boolean fields boxes them and
        // compares their values.
        return Objects.equals(commandArguments, other.commandArguments)
                && Objects.equals(resultsPath, other.resultsPath)
                && Objects.equals(ruleFileCount, other.ruleFileCount)
                && Objects.equals(exitCode, other.exitCode)
                && Objects.equals(successful, other.successful)
                && Objects.equals(findingsFound, other.findingsFound)
                && Objects.equals(libraryPrepassDetectedLibraries, other.libraryPrepassDetectedLibraries)
                && Objects.equals(libraryPrepassSelectedRuleFileCount, other.libraryPrepassSelectedRuleFileCount)
                && Objects.equals(stdoutLines, other.stdoutLines)
                && Objects.equals(stderrLines, other.stderrLines);
    }

    @Override
    public final int hashCode() {
        // Objects.hash combines the fields in this order. It must cover the same fields that
        // equals compares, or equal views could hash differently.
        return Objects.hash(commandArguments, resultsPath, ruleFileCount, exitCode, successful, findingsFound, libraryPrepassDetectedLibraries, libraryPrepassSelectedRuleFileCount, stdoutLines, stderrLines);
    }

    @Override
    public final String toString() {
        // Prints every stdout and stderr line, so the text can grow as large as the captured
        // process output.
        return "AlleRioExecutionCliView[" +
                "commandArguments=" + commandArguments + ", " +
                "resultsPath=" + resultsPath + ", " +
                "ruleFileCount=" + ruleFileCount + ", " +
                "exitCode=" + exitCode + ", " +
                "successful=" + successful + ", " +
                "findingsFound=" + findingsFound + ", " +
                "libraryPrepassDetectedLibraries=" + libraryPrepassDetectedLibraries + ", " +
                "libraryPrepassSelectedRuleFileCount=" + libraryPrepassSelectedRuleFileCount + ", " +
                "stdoutLines=" + stdoutLines + ", " +
                "stderrLines=" + stderrLines +
                ']';
    }
}
