package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import java.util.Objects;

/**
 * A name pattern that identifies an algorithm family, with the primitive kind it stands for.
 */
public record AlgorithmFamilyPattern(String pattern, String primitiveKind) {

    public AlgorithmFamilyPattern {
        pattern = Objects.requireNonNull(pattern, "pattern is required");
        primitiveKind = primitiveKind == null ? "" : primitiveKind;
    }
}
