/*
 * Snapshot of an initialized flag and two maps of parameter contributions, named configuration and
 * message. EMPTY is the uninitialized state with both maps empty.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import java.util.Map;

public final class RetainedCryptoContext {

    public static final RetainedCryptoContext EMPTY = new RetainedCryptoContext(
            false,
            Map.of(),
            Map.of()
    );

    private final boolean initialized;
    private final Map<String, GroupParameterContribution> configuration;
    private final Map<String, GroupParameterContribution> message;

    public RetainedCryptoContext(
            boolean initialized,
            Map<String, GroupParameterContribution> configuration,
            Map<String, GroupParameterContribution> message
    ) {
        this.initialized = initialized;
        // Map.copyOf makes unmodifiable copies and throws a NullPointerException for a null map,
        // key or value. This is what lets the accessors return these maps directly.
        this.configuration = Map.copyOf(configuration);
        this.message = Map.copyOf(message);
    }

    public boolean initialized() {
        return initialized;
    }

    public Map<String, GroupParameterContribution> configuration() {
        return configuration;
    }

    public Map<String, GroupParameterContribution> message() {
        return message;
    }
}
