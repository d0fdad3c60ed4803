/*
 * Carries the outcome of propagation: the final list of findings and the final list of operation
 * groups, both required and stored as unmodifiable copies.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;
import java.util.Objects;

public record CryptoOperationGroupPropagationResult(
        List<CryptoFinding> finalCryptoFunctions,
        List<CryptoOperationGroup> finalOperationGroups
) {
    /**
     * Null lists or null elements throw a NullPointerException here, so consumers can iterate both
     * lists without null checks.
     */
    public CryptoOperationGroupPropagationResult {
        finalCryptoFunctions = List.copyOf(Objects.requireNonNull(
                finalCryptoFunctions,
                "finalCryptoFunctions are required"
        ));
        finalOperationGroups = List.copyOf(Objects.requireNonNull(
                finalOperationGroups,
                "finalOperationGroups are required"
        ));
    }
}
