/*
 * Describes a single launch of the AlleRio process as a value: the full argument list, the
 * directory to run in, where results are written, the rule files and the Java executable. The
 * constructor requires every part to be present and at least one argument; nothing else about the
 * paths or strings is checked. Equality and hashing cover all five parts, so two commands match
 * only when all of them are equal.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Immutable description of one AlleRio process launch: arguments, directory, output location,
 * rule files and Java executable.
 */
@SuppressWarnings("checkstyle:HiddenField")
public final class AlleRioCommand {

    private final List<String> arguments;
    private final Path workingDirectory;
    private final Path resultsPath;
    private final List<Path> ruleFiles;
    private final String javaExecutable;

    @ConstructorProperties({"arguments", "workingDirectory", "resultsPath", "ruleFiles", "javaExecutable"})
    public AlleRioCommand(List<String> arguments,
                           Path workingDirectory,
                           Path resultsPath,
                           List<Path> ruleFiles,
                           String javaExecutable) {
        // Nulls are checked in parameter order, so the message names the first missing part.
        Objects.requireNonNull(arguments, "arguments are required");
        Objects.requireNonNull(workingDirectory, "workingDirectory is required");
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        Objects.requireNonNull(ruleFiles, "ruleFiles are required");
        Objects.requireNonNull(javaExecutable, "javaExecutable is required");
        // An empty argument list is rejected with IllegalArgumentException, while an empty
        // ruleFiles list is allowed; for example, a single argument with no rule files is
        // accepted.
        if (arguments.isEmpty()) {
            throw new IllegalArgumentException("AlleRio command arguments are required");
        }
        // List.copyOf also throws NullPointerException for a null argument or rule file and stores
        // unmodifiable lists, so the command cannot change after construction.
        List<String> copiedArguments = List.copyOf(arguments);
        List<Path> copiedRuleFiles = List.copyOf(ruleFiles);
        this.arguments = copiedArguments;
        this.workingDirectory = workingDirectory;
        this.resultsPath = resultsPath;
        this.ruleFiles = copiedRuleFiles;
        this.javaExecutable = javaExecutable;
    }

    /**
     * Each property has a record-style accessor and a get-prefixed getter returning the same
     * object, so both kinds of caller see identical data.
     */
    public List<String> arguments() {
        return arguments;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public Path workingDirectory() {
        return workingDirectory;
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public Path resultsPath() {
        return resultsPath;
    }

    public Path getResultsPath() {
        return resultsPath;
    }

    public List<Path> ruleFiles() {
        return ruleFiles;
    }

    public List<Path> getRuleFiles() {
        return ruleFiles;
    }

    public String javaExecutable() {
        return javaExecutable;
    }

    public String getJavaExecutable() {
        return javaExecutable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AlleRioCommand that = (AlleRioCommand) obj;
        // Lists compare element by element in order, so the same rule files listed in another
        // order make two commands unequal.
        return Objects.equals(this.arguments, that.arguments) &&
                Objects.equals(this.workingDirectory, that.workingDirectory) &&
                Objects.equals(this.resultsPath, that.resultsPath) &&
                Objects.equals(this.ruleFiles, that.ruleFiles) &&
                Objects.equals(this.javaExecutable, that.javaExecutable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(arguments, workingDirectory, resultsPath, ruleFiles, javaExecutable);
    }

    @Override
    public String toString() {
        return "AlleRioCommand[" +
                "arguments=" + arguments + ", " +
                "workingDirectory=" + workingDirectory + ", " +
                "resultsPath=" + resultsPath + ", " +
                "ruleFiles=" + ruleFiles + ", " +
                "javaExecutable=" + javaExecutable + ']';
    }

}
