/*
 * Holds summary counts for a scan's findings: a total, a count per QuantumRisk, a count per
 * ConfidenceScore, and the set of CWE identifiers seen. The compact constructor rejects null
 * collections and stores immutable copies. The convenience getters below read fixed data, and no
 * getter returns a collection the caller can change.
 */
package com.evnonex.codescanner.domain.model.reporting;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record AnalysisStatistics(
        int totalFindings,
        Map<QuantumRisk, Integer> vulnerabilityCounts,
        Map<ConfidenceScore, Integer> confidenceCounts,
        Set<String> allCwes
) {
    @ConstructorProperties({"totalFindings", "vulnerabilityCounts", "confidenceCounts", "allCwes"})
    public AnalysisStatistics {
        Objects.requireNonNull(vulnerabilityCounts, "vulnerabilityCounts are required");
        Objects.requireNonNull(confidenceCounts, "confidenceCounts are required");
        Objects.requireNonNull(allCwes, "allCwes are required");
        // Map.copyOf and Set.copyOf also throw NullPointerException on any null key, value or
        // element. Later edits to the caller's collections are not seen here.
        vulnerabilityCounts = Map.copyOf(vulnerabilityCounts);
        confidenceCounts = Map.copyOf(confidenceCounts);
        allCwes = Set.copyOf(allCwes);
    }

    /**
     * A level missing from the map counts as 0. For example, with {CRITICAL=3} getHighCount
     * returns 0 rather than failing.
     */
    private int vulnerabilityCount(QuantumRisk risk) {
        return vulnerabilityCounts.getOrDefault(risk, 0);
    }

    private int confidenceCount(ConfidenceScore confidenceScore) {
        return confidenceCounts.getOrDefault(confidenceScore, 0);
    }

    /**
     * Get the count of critical vulnerabilities.
     */
    public int getCriticalCount() {
        return vulnerabilityCount(QuantumRisk.CRITICAL);
    }

    /**
     * Get the count of high vulnerabilities.
     */
    public int getHighCount() {
        return vulnerabilityCount(QuantumRisk.HIGH);
    }

    /**
     * Get the count of high-confidence findings.
     */
    public int getHighConfidenceCount() {
        return confidenceCount(ConfidenceScore.HIGH);
    }

    /**
     * Get the count of unique CWEs.
     */
    public int getUniqueCweCount() {
        // Because allCwes is a set, each distinct string counts once. totalFindings is never
        // checked against this or any other count.
        return allCwes.size();
    }

    public int getTotalFindings() { return totalFindings; }
    public Map<QuantumRisk, Integer> getVulnerabilityCounts() { return vulnerabilityCounts; }
    public Map<ConfidenceScore, Integer> getConfidenceCounts() { return confidenceCounts; }
    public Set<String> getAllCwes() { return allCwes; }
}
