/*
 * Carries what report generation produced: the list of generated artifacts plus two string-keyed
 * integer count maps. The compact constructor rejects null collections and keeps immutable copies,
 * so a null entry, key or value also throws NullPointerException. The getters return those same
 * unmodifiable copies.
 */
package com.evnonex.codescanner.domain.model.reporting;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ReportGenerationResult(
        List<GeneratedReportArtifact> artifacts,
        Map<String, Integer> operationCounts,
        Map<String, Integer> algorithmCounts
) {
    @ConstructorProperties({"artifacts", "operationCounts", "algorithmCounts"})
    public ReportGenerationResult {
        Objects.requireNonNull(artifacts, "artifacts are required");
        Objects.requireNonNull(operationCounts, "operationCounts are required");
        Objects.requireNonNull(algorithmCounts, "algorithmCounts are required");
        artifacts = List.copyOf(artifacts);
        operationCounts = Map.copyOf(operationCounts);
        algorithmCounts = Map.copyOf(algorithmCounts);
    }

    public List<GeneratedReportArtifact> getArtifacts() { return artifacts; }
    public Map<String, Integer> getOperationCounts() { return operationCounts; }
    public Map<String, Integer> getAlgorithmCounts() { return algorithmCounts; }
}
