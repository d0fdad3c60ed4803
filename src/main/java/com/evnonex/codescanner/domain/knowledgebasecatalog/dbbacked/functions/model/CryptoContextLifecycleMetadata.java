/*
 * Immutable value describing what a call does to a crypto context: one action from a fixed set,
 * plus a lifetime of CONTEXT, MESSAGE or CALL for each named parameter. The constructor validates
 * both, forbids lifetimes when the action is NONE, and stores a copy of the map. The shared NONE
 * instance is the disabled default, and parameters not in the map resolve to CALL.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CryptoContextLifecycleMetadata {
    /**
     * Closed, case-sensitive set; any other string, such as "new", fails construction.
     */
    private static final Set<String> ACTIONS = Set.of(
            "NONE", "NEW", "CONFIGURE", "USE", "FINALIZE", "RESET_MESSAGE", "CLEAR", "CONSUME");
    /**
     * Declared after ACTIONS because static fields initialize in textual order, and this
     * constructor call validates against ACTIONS.
     */
    public static final CryptoContextLifecycleMetadata NONE =
            new CryptoContextLifecycleMetadata("NONE", Map.of());
    private final String action;
    private final Map<String, String> parameterLifetimes;

    public CryptoContextLifecycleMetadata(String action, Map<String, String> parameterLifetimes) {
        if (!ACTIONS.contains(Objects.requireNonNull(action))) {
            throw new IllegalArgumentException("Unknown context action");
        }
        // With a non-NONE action this check short-circuits, so a null map only fails later in
        // forEach with a NullPointerException.
        if ("NONE".equals(action) && !parameterLifetimes.isEmpty()) {
            throw new IllegalArgumentException("Disabled context cannot declare parameter lifetimes");
        }
        parameterLifetimes.forEach((parameter, lifetime) -> {
            if (parameter.isBlank() || !Set.of("CONTEXT", "MESSAGE", "CALL").contains(lifetime)) {
                throw new IllegalArgumentException("Invalid context parameter lifetime");
            }
        });
        this.action = action;
        this.parameterLifetimes = Map.copyOf(parameterLifetimes);
    }

    public String action() {
        return action;
    }

    public Map<String, String> parameterLifetimes() {
        return parameterLifetimes;
    }

    public boolean enabled() {
        return !"NONE".equals(action);
    }

    /**
     * Parameters absent from the map fall back to CALL, so an enabled context with an empty map
     * treats every parameter as per-call.
     */
    public String lifetime(String parameter) {
        return parameterLifetimes.getOrDefault(parameter, "CALL");
    }

    /**
     * Map equality ignores entry order, so the same lifetimes given in a different order compare
     * equal.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof CryptoContextLifecycleMetadata metadata
                && action.equals(metadata.action)
                && parameterLifetimes.equals(metadata.parameterLifetimes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, parameterLifetimes);
    }
}
