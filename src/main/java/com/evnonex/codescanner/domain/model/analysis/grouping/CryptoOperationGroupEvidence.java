/*
 * Pairs a group's resolved parameter evidence, keyed by string, with the conflicts found for it.
 * EMPTY stands for a group with neither.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record CryptoOperationGroupEvidence(
        Map<String, ParameterEvidence> resolvedParameters,
        List<CryptoOperationGroupConflict> conflicts
) {
    public static final CryptoOperationGroupEvidence EMPTY =
            new CryptoOperationGroupEvidence(Map.of(), List.of());

    /**
     * Copies into unmodifiable collections. Map.copyOf and List.copyOf also reject null keys,
     * values and elements.
     */
    public CryptoOperationGroupEvidence {
        resolvedParameters = Map.copyOf(
                Objects.requireNonNull(resolvedParameters, "resolvedParameters are required")
        );
        conflicts = List.copyOf(Objects.requireNonNull(conflicts, "conflicts are required"));
    }

    /**
     * True once at least one conflict is present.
     */
    public boolean hasConflicts() {
        return !conflicts.isEmpty();
    }
}
