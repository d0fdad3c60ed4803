/*
 * Bundles everything a reporter needs: the readiness summary, assessment dimensions per finding
 * and per group, guidance per group and the migration analysis. The constructor null-checks the
 * two single objects and copies all maps and their lists into immutable form. Each lookup method
 * returns the stored entry, or throws NullPointerException with a descriptive message when the key
 * has no entry. Every finding and group a reporter asks about must therefore be supplied at
 * construction.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reporting model holding prevalidated review data; lookups fail when the
 * requested analysis is missing.
 */
public final class CryptoReviewAnalysis {
    private final CryptoFindingAssessment readiness;
    /**
     * Keyed by the CryptoFinding objects themselves, so a lookup succeeds only for an argument
     * that is equal, by CryptoFinding's equals and hashCode, to a key supplied at construction.
     */
    private final Map<CryptoFinding, List<AssessmentDimension>> findings;
    private final Map<String, List<AssessmentDimension>> groups;
    private final Map<String, OperationGroupReview> guidance;
    private final MigrationAnalysis migration;

    public CryptoReviewAnalysis(
            CryptoFindingAssessment readiness,
            Map<CryptoFinding, List<AssessmentDimension>> findings,
            Map<String, List<AssessmentDimension>> groups,
            Map<String, OperationGroupReview> guidance,
            MigrationAnalysis migration
    ) {
        this.readiness = Objects.requireNonNull(readiness);
        this.findings = immutableDimensions(findings);
        this.groups = immutableDimensions(groups);
        // Map.copyOf rejects a null map, key or value. The OperationGroupReview values are shared
        // with the caller, not copied.
        this.guidance = Map.copyOf(guidance);
        this.migration = Objects.requireNonNull(migration);
    }

    /**
     * Copies each dimension list with List.copyOf, then the outer map with Map.copyOf, so neither
     * level can be modified; a null key, list or dimension throws NullPointerException. The
     * insertion order of the intermediate LinkedHashMap is lost once Map.copyOf runs, which
     * affects iteration only, not lookups.
     */
    private static <K> Map<K, List<AssessmentDimension>> immutableDimensions(
            Map<K, List<AssessmentDimension>> source
    ) {
        LinkedHashMap<K, List<AssessmentDimension>> detached = new LinkedHashMap<>();
        source.forEach((key, dimensions) -> detached.put(key, List.copyOf(dimensions)));
        return Map.copyOf(detached);
    }

    public CryptoFindingAssessment readiness() {
        return readiness;
    }

    public MigrationAnalysis migration() {
        return migration;
    }

    /**
     * The stored map never holds null values, so null from get means the finding has no entry.
     * requireNonNull turns that into an exception instead of returning an empty list.
     */
    public List<AssessmentDimension> finding(CryptoFinding finding) {
        return Objects.requireNonNull(
                findings.get(finding),
                "Finding review analysis is required before reporting");
    }

    /**
     * Same contract as finding, keyed by group id: an unknown id throws rather than returning an
     * empty list.
     */
    public List<AssessmentDimension> group(String groupId) {
        return Objects.requireNonNull(
                groups.get(groupId),
                "Group review analysis is required before reporting");
    }

    /**
     * Fails with its own message when no guidance was supplied for the group, so a missing entry
     * is reported instead of being silently skipped.
     */
    public OperationGroupReview guidance(String groupId) {
        return Objects.requireNonNull(
                guidance.get(groupId),
                "Group migration guidance is required before reporting");
    }
}
