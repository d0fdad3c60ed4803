package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.Objects;

/**
 * How much source evidence backs a FIPS assessment, declared from weakest to strongest.
 */
public enum FipsEvidenceLevel {
    ALGORITHM_AND_OPERATION,
    RESOLVED_PARAMETER;

    /**
     * True when this level is at least as strong as {@code required}.
     */
    public boolean satisfies(FipsEvidenceLevel required) {
        return compareTo(Objects.requireNonNull(required, "required is required")) >= 0;
    }
}
