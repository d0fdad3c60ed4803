/*
 * Records a disagreement on one parameter within a group: the values that disagree, the findings
 * they came from, and a reason text.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import java.util.List;
import java.util.Objects;

public record CryptoOperationGroupConflict(
        String parameterName,
        List<String> conflictingValues,
        List<String> findingReferences,
        String reason
) {
    /**
     * The name and reason must be non-blank. Both lists are copied into unmodifiable lists and
     * must hold no null elements.
     */
    public CryptoOperationGroupConflict {
        parameterName = required(parameterName, "parameterName");
        conflictingValues = List.copyOf(Objects.requireNonNull(conflictingValues, "conflictingValues are required"));
        findingReferences = List.copyOf(Objects.requireNonNull(findingReferences, "findingReferences are required"));
        reason = required(reason, "reason");
    }

    /**
     * Throws IllegalArgumentException for both null and blank input such as "  ", so both fail the
     * same way.
     */
    private static String required(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
        return value;
    }
}
