/*
 * Describes how two operations relate: either as a snapshot, which carries no parameters, or as a
 * transfer naming the parameters it moves. The private constructor leaves the two factories as the
 * only way in, so a non-snapshot always has at least one parameter.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import java.util.Map;

/**
 * Relationship between two operations: either a snapshot or a transfer of named parameters.
 */
public final class ContextRelationshipEvidence {

    private final boolean snapshot;
    private final Map<String, String> parameters;

    private ContextRelationshipEvidence(boolean snapshot, Map<String, String> parameters) {
        this.snapshot = snapshot;
        this.parameters = Map.copyOf(parameters);
    }

    public static ContextRelationshipEvidence snapshot() {
        return new ContextRelationshipEvidence(true, Map.of());
    }

    /**
     * Rejecting an empty map keeps a transfer distinguishable from a snapshot by its parameters
     * alone.
     */
    public static ContextRelationshipEvidence parameters(Map<String, String> parameters) {
        if (parameters.isEmpty()) {
            throw new IllegalArgumentException("A transfer must name its parameters");
        }
        return new ContextRelationshipEvidence(false, parameters);
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    /** Transferred parameters; empty for a snapshot. */
    public Map<String, String> parameters() {
        return parameters;
    }
}
