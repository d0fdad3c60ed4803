/*
 * Carries the settings a preparation step starts from: the project path, the scan targets, the
 * result and output locations, an optional language string, the two executable names and the
 * folders to skip. The shorter constructors fill in defaults and all pass through to the canonical
 * one. Its compact body rejects null for every component except language and replaces both lists
 * with unmodifiable copies, so later changes to a caller's list do not reach the record. The
 * get-prefixed methods return the same values as the record accessors, for code that expects
 * bean-style names.
 */
package com.evnonex.codescanner.domain.model.scanning.opengreppreparation;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record AlleRioPreparationInput(
        Path projectPath,
        List<Path> scanTargetPaths,
        Path resultsPath,
        Path outputDirectory,
        String language,
        String alleRioExecutable,
        String javaExecutable,
        List<String> skipFolders
) {

    /**
     * The ConstructorProperties names let tools that read java.beans.ConstructorProperties bind
     * properties to this constructor. It scans the whole project by making scanTargetPaths a
     * one-element list of projectPath. A null projectPath fails here inside List.of before the
     * canonical check can report its message.
     */
    @ConstructorProperties({"projectPath", "resultsPath", "outputDirectory", "language", "alleRioExecutable",
            "javaExecutable", "skipFolders"})
    public AlleRioPreparationInput(
            Path projectPath,
            Path resultsPath,
            Path outputDirectory,
            String language,
            String alleRioExecutable,
            String javaExecutable,
            List<String> skipFolders
    ) {
        this(projectPath, List.of(projectPath), resultsPath, outputDirectory, language, alleRioExecutable, javaExecutable, skipFolders);
    }

    /**
     * Leaves skipFolders empty and, through the constructor above, targets only projectPath.
     */
    public AlleRioPreparationInput(
            Path projectPath,
            Path resultsPath,
            Path outputDirectory,
            String language,
            String alleRioExecutable,
            String javaExecutable
    ) {
        this(projectPath, resultsPath, outputDirectory, language, alleRioExecutable, javaExecutable, List.of());
    }

    /**
     * Keeps the caller's scan targets but skips no folders.
     */
    public AlleRioPreparationInput(
            Path projectPath,
            List<Path> scanTargetPaths,
            Path resultsPath,
            Path outputDirectory,
            String language,
            String alleRioExecutable,
            String javaExecutable
    ) {
        this(projectPath, scanTargetPaths, resultsPath, outputDirectory, language, alleRioExecutable, javaExecutable, List.of());
    }

    /**
     * language is the only component left unchecked, so it may be null. List.copyOf also throws on
     * a null element, for example when skipFolders holds a null entry.
     */
    public AlleRioPreparationInput {
        Objects.requireNonNull(projectPath, "projectPath is required");
        Objects.requireNonNull(scanTargetPaths, "scanTargetPaths is required");
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        Objects.requireNonNull(outputDirectory, "outputDirectory is required");
        Objects.requireNonNull(alleRioExecutable, "alleRioExecutable is required");
        Objects.requireNonNull(javaExecutable, "javaExecutable is required");
        Objects.requireNonNull(skipFolders, "skipFolders is required");
        scanTargetPaths = List.copyOf(scanTargetPaths);
        skipFolders = List.copyOf(skipFolders);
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

    public String getLanguage() {
        return language;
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
}
