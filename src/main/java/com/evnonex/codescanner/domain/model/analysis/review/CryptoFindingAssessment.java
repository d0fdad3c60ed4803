/*
 * Immutable record that summarises crypto findings: a readiness status, a manual-assessment flag
 * and count, a high-risk count, recommendations, four maps of counts by category and a set of CWE
 * strings. The compact constructor null-checks every reference component and replaces each
 * collection with a detached, unmodifiable copy. The getX methods expose those copies to
 * bean-style readers.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Summary assessment of crypto findings, holding defensive copies of its collections.
 */
public record CryptoFindingAssessment(
        String readinessStatus,
        boolean manualAssessmentRequired,
        int manualAssessmentCount,
        int highRiskFindingCount,
        List<String> recommendations,
        Map<String, Integer> vulnerabilityCounts,
        Map<String, Integer> confidenceCounts,
        Map<String, Integer> operationCounts,
        Map<String, Integer> algorithmCounts,
        Set<String> uniqueCwes
) {
    /**
     * Names follow the canonical parameter order so that bean-aware tools can bind by name; keep
     * the two in step when components change.
     */
    @ConstructorProperties({"readinessStatus", "manualAssessmentRequired", "manualAssessmentCount",
            "highRiskFindingCount", "recommendations", "vulnerabilityCounts", "confidenceCounts", "operationCounts",
            "algorithmCounts", "uniqueCwes"})
    public CryptoFindingAssessment {
        // Only the reference components are checked. The boolean flag and the two counts are
        // primitives and are stored as given.
        Objects.requireNonNull(readinessStatus, "readinessStatus is required");
        Objects.requireNonNull(recommendations, "recommendations are required");
        Objects.requireNonNull(vulnerabilityCounts, "vulnerabilityCounts are required");
        Objects.requireNonNull(confidenceCounts, "confidenceCounts are required");
        Objects.requireNonNull(operationCounts, "operationCounts are required");
        Objects.requireNonNull(algorithmCounts, "algorithmCounts are required");
        Objects.requireNonNull(uniqueCwes, "uniqueCwes are required");
        // List.copyOf keeps the order of the recommendations and throws on a null element.
        recommendations = List.copyOf(recommendations);
        // The count maps are copied through a LinkedHashMap instead of Map.copyOf so that the
        // caller's iteration order is kept; for example, {RSA=3, AES=1} stays in that order for
        // reporting. Unlike Map.copyOf, this path also accepts null keys and null counts.
        vulnerabilityCounts = Collections.unmodifiableMap(new LinkedHashMap<>(vulnerabilityCounts));
        confidenceCounts = Collections.unmodifiableMap(new LinkedHashMap<>(confidenceCounts));
        operationCounts = Collections.unmodifiableMap(new LinkedHashMap<>(operationCounts));
        algorithmCounts = Collections.unmodifiableMap(new LinkedHashMap<>(algorithmCounts));
        // Set.copyOf drops duplicates, throws on a null element and returns a set with no defined
        // iteration order, so any listing of these CWEs cannot rely on order.
        uniqueCwes = Set.copyOf(uniqueCwes);
    }

    /**
     * These getters return the same values as the record accessors for code that reads bean-style
     * getX properties.
     */
    public String getReadinessStatus() {
        return readinessStatus;
    }

    public boolean getManualAssessmentRequired() {
        return manualAssessmentRequired;
    }

    public int getManualAssessmentCount() {
        return manualAssessmentCount;
    }

    public int getHighRiskFindingCount() {
        return highRiskFindingCount;
    }

    public List<String> getRecommendations() {
        return recommendations;
    }

    public Map<String, Integer> getVulnerabilityCounts() {
        return vulnerabilityCounts;
    }

    public Map<String, Integer> getConfidenceCounts() {
        return confidenceCounts;
    }

    public Map<String, Integer> getOperationCounts() {
        return operationCounts;
    }

    public Map<String, Integer> getAlgorithmCounts() {
        return algorithmCounts;
    }

    public Set<String> getUniqueCwes() {
        return uniqueCwes;
    }
}
