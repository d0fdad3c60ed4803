/*
 * Holds the resolved result of preparation: the input locations and executables, plus the chosen
 * language, the chosen rule directory, the rule files picked so far and any warnings. Four
 * convenience constructors fill in defaults where a value is omitted: scanTargetPaths becomes a
 * one-element list of projectPath and skipFolders becomes an empty list. All four start
 * selectedRuleFiles empty. withSelectedRuleFiles then yields a copy that carries the rule files
 * and leaves the original plan unchanged. The compact constructor rejects nulls and stores
 * unmodifiable copies of all four lists.
 */
package com.evnonex.codescanner.domain.model.scanning.opengreppreparation;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record AlleRioPreparationPlan(
        Path projectPath,
        List<Path> scanTargetPaths,
        Path resultsPath,
        Path outputDirectory,
        LanguageResolution languageResolution,
        RuleDirectorySelection ruleDirectorySelection,
        String alleRioExecutable,
        String javaExecutable,
        List<String> skipFolders,
        List<Path> selectedRuleFiles,
        List<String> warnings
) {

    /**
     * The ConstructorProperties names bind this form for bean-style creation. The plan covers
     * projectPath alone, with no skipped folders and no rule files.
     */
    @ConstructorProperties({"projectPath", "resultsPath", "outputDirectory", "languageResolution",
            "ruleDirectorySelection", "alleRioExecutable", "javaExecutable", "warnings"})
    public AlleRioPreparationPlan(
            Path projectPath,
            Path resultsPath,
            Path outputDirectory,
            LanguageResolution languageResolution,
            RuleDirectorySelection ruleDirectorySelection,
            String alleRioExecutable,
            String javaExecutable,
            List<String> warnings
    ) {
        this(projectPath, List.of(projectPath), resultsPath, outputDirectory, languageResolution, ruleDirectorySelection, alleRioExecutable, javaExecutable, List.of(), List.of(), warnings);
    }

    /**
     * Same as the constructor above, but with caller-supplied scan targets.
     */
    public AlleRioPreparationPlan(
            Path projectPath,
            List<Path> scanTargetPaths,
            Path resultsPath,
            Path outputDirectory,
            LanguageResolution languageResolution,
            RuleDirectorySelection ruleDirectorySelection,
            String alleRioExecutable,
            String javaExecutable,
            List<String> warnings
    ) {
        this(projectPath, scanTargetPaths, resultsPath, outputDirectory, languageResolution, ruleDirectorySelection, alleRioExecutable, javaExecutable, List.of(), List.of(), warnings);
    }

    /**
     * Keeps the skipped folders while scanning only projectPath.
     */
    public AlleRioPreparationPlan(
            Path projectPath,
            Path resultsPath,
            Path outputDirectory,
            LanguageResolution languageResolution,
            RuleDirectorySelection ruleDirectorySelection,
            String alleRioExecutable,
            String javaExecutable,
            List<String> skipFolders,
            List<String> warnings
    ) {
        this(projectPath, List.of(projectPath), resultsPath, outputDirectory, languageResolution, ruleDirectorySelection, alleRioExecutable, javaExecutable, skipFolders, List.of(), warnings);
    }

    /**
     * The full form except for selectedRuleFiles, which starts empty.
     */
    public AlleRioPreparationPlan(
            Path projectPath,
            List<Path> scanTargetPaths,
            Path resultsPath,
            Path outputDirectory,
            LanguageResolution languageResolution,
            RuleDirectorySelection ruleDirectorySelection,
            String alleRioExecutable,
            String javaExecutable,
            List<String> skipFolders,
            List<String> warnings
    ) {
        this(projectPath, scanTargetPaths, resultsPath, outputDirectory, languageResolution, ruleDirectorySelection, alleRioExecutable, javaExecutable, skipFolders, List.of(), warnings);
    }

    /**
     * warnings has no requireNonNull line, but List.copyOf still throws NullPointerException on a
     * null list, only without a named message. Copying makes every list unmodifiable and detached
     * from the caller's list.
     */
    public AlleRioPreparationPlan {
        Objects.requireNonNull(projectPath, "projectPath is required");
        Objects.requireNonNull(scanTargetPaths, "scanTargetPaths is required");
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        Objects.requireNonNull(outputDirectory, "outputDirectory is required");
        Objects.requireNonNull(languageResolution, "languageResolution is required");
        Objects.requireNonNull(ruleDirectorySelection, "ruleDirectorySelection is required");
        Objects.requireNonNull(alleRioExecutable, "alleRioExecutable is required");
        Objects.requireNonNull(javaExecutable, "javaExecutable is required");
        Objects.requireNonNull(skipFolders, "skipFolders is required");
        Objects.requireNonNull(selectedRuleFiles, "selectedRuleFiles are required");
        warnings = List.copyOf(warnings);
        scanTargetPaths = List.copyOf(scanTargetPaths);
        skipFolders = List.copyOf(skipFolders);
        selectedRuleFiles = List.copyOf(selectedRuleFiles);
    }

    /**
     * Rebuilds the plan through the canonical constructor, so the new rule file list is
     * null-checked and copied like the other lists. All other components, including warnings,
     * carry over unchanged. Calling it twice replaces rather than appends: only the second list is
     * kept.
     */
    public AlleRioPreparationPlan withSelectedRuleFiles(List<Path> selectedRuleFiles) {
        return new AlleRioPreparationPlan(projectPath, scanTargetPaths, resultsPath, outputDirectory, languageResolution,
                ruleDirectorySelection, alleRioExecutable, javaExecutable, skipFolders, selectedRuleFiles, warnings);
    }

    /**
     * Get-prefixed accessors mirror the record components for callers that expect bean naming.
     */
    public Path getProjectPath() {
        return projectPath;
    }

    public List<Path> getScanTargetPaths() {
        return scanTargetPaths;
    }

    public Path getResultsPath() {
        return resultsPath;
    }

    public Path getOutputDirectory() {
        return outputDirectory;
    }

    public LanguageResolution getLanguageResolution() {
        return languageResolution;
    }

    public RuleDirectorySelection getRuleDirectorySelection() {
        return ruleDirectorySelection;
    }

    public String getAlleRioExecutable() {
        return alleRioExecutable;
    }

    public String getJavaExecutable() {
        return javaExecutable;
    }

    public List<String> getSkipFolders() {
        return skipFolders;
    }

    public List<Path> getSelectedRuleFiles() {
        return selectedRuleFiles;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
