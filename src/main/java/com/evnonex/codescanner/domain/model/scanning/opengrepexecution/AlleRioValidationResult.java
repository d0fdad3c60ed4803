/*
 * Holds the outcome of validating parsed AlleRio findings, keeping accepted ParsedAlleRioFinding
 * entries apart from RejectedAlleRioFinding entries.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import java.util.List;
import java.util.Objects;

/**
 * Splits parsed AlleRio output into accepted and rejected findings; both lists are immutable
 * copies.
 */
@SuppressWarnings({"ClassCanBeRecord", "RedundantSuppression"})
public final class AlleRioValidationResult {

    private final List<ParsedAlleRioFinding> acceptedFindings;
    private final List<RejectedAlleRioFinding> rejectedFindings;

    // Both lists are required, and a null element in either throws NullPointerException. Empty
    // lists are allowed, so a validation with nothing accepted or rejected can be represented.
    public AlleRioValidationResult(List<ParsedAlleRioFinding> acceptedFindings,
                                    List<RejectedAlleRioFinding> rejectedFindings) {
        this.acceptedFindings = List.copyOf(Objects.requireNonNull(acceptedFindings));
        this.rejectedFindings = List.copyOf(Objects.requireNonNull(rejectedFindings));
    }

    public List<ParsedAlleRioFinding> acceptedFindings() {
        return acceptedFindings;
    }

    public List<RejectedAlleRioFinding> rejectedFindings() {
        return rejectedFindings;
    }
}
