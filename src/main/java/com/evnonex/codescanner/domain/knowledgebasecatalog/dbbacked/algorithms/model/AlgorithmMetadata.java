package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import java.util.List;
import java.util.Objects;

/**
 * Reference data for one algorithm from the catalog: its risk, key sizes, deprecation, standards,
 * CWE ids and post-quantum alternatives.
 */
public record AlgorithmMetadata(
        String name,
        String category,
        String quantumRisk,
        int minKeySize,
        int recommendedKeySize,
        boolean deprecated,
        String deprecationReason,
        List<String> standards,
        List<String> cweIds,
        String description,
        String quantumImpact,
        List<String> pqcAlternatives) {

    public AlgorithmMetadata {
        // Text columns may be NULL in the catalog and become ""; key sizes read as 0 when NULL.
        name = textOrEmpty(name);
        category = textOrEmpty(category);
        quantumRisk = textOrEmpty(quantumRisk);
        deprecationReason = textOrEmpty(deprecationReason);
        description = textOrEmpty(description);
        quantumImpact = textOrEmpty(quantumImpact);
        // Lists are copied so the metadata stays immutable; null elements throw.
        standards = List.copyOf(Objects.requireNonNull(standards, "standards are required"));
        cweIds = List.copyOf(Objects.requireNonNull(cweIds, "cweIds are required"));
        pqcAlternatives = List.copyOf(Objects.requireNonNull(pqcAlternatives, "pqcAlternatives are required"));
    }

    private static String textOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
