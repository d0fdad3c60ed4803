/*
 * Holds what the library detection prepass produced: the path of its results, the detected library
 * names, the rule files selected for the main run, and any warnings, all fixed at construction.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Result of the library detection prepass; used by AlleRioExecutionResult.withLibraryPrepass,
 * which keeps only the libraries and the rule file count.
 */
@SuppressWarnings({"ClassCanBeRecord", "RedundantSuppression"})
public final class AlleRioLibraryDetectionResult {

    private final Path resultsPath;
    private final List<String> detectedLibraries;
    private final List<Path> selectedRuleFiles;
    private final List<String> warnings;

    public AlleRioLibraryDetectionResult(Path resultsPath,
                                          List<String> detectedLibraries,
                                          List<Path> selectedRuleFiles,
                                          List<String> warnings) {
        // resultsPath is stored without a null check and may be null. The three lists are
        // required, must not contain null elements, and are held as unmodifiable lists.
        this.resultsPath = resultsPath;
        this.detectedLibraries = List.copyOf(Objects.requireNonNull(detectedLibraries));
        this.selectedRuleFiles = List.copyOf(Objects.requireNonNull(selectedRuleFiles));
        this.warnings = List.copyOf(Objects.requireNonNull(warnings));
    }

    public Path resultsPath() {
        return resultsPath;
    }

    public List<String> detectedLibraries() {
        return detectedLibraries;
    }

    // The size of this list becomes the prepass rule file count in AlleRioExecutionResult.
    public List<Path> selectedRuleFiles() {
        return selectedRuleFiles;
    }

    public List<String> warnings() {
        return warnings;
    }
}
