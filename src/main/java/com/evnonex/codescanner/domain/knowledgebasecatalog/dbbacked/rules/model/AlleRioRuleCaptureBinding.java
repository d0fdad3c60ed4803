/*
 * Immutable link from one rule metavariable capture to a named function parameter, with a sort
 * position and a required flag.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model;

import java.util.Objects;

/** Binding of one rule metavariable capture to a function parameter. */
public final class AlleRioRuleCaptureBinding {
    private final int sortOrder;
    private final String metavariable;
    private final String parameterName;
    /**
     * Only stored here; nothing in this class enforces or acts on the required flag, and sortOrder
     * is not checked for sign or uniqueness.
     */
    private final boolean required;

    public AlleRioRuleCaptureBinding(int sortOrder,
                                      String metavariable,
                                      String parameterName,
                                      boolean required) {
        this.sortOrder = sortOrder;
        this.metavariable = Objects.requireNonNull(metavariable, "metavariable is required");
        this.parameterName = Objects.requireNonNull(parameterName, "parameterName is required");
        this.required = required;
    }

    public int sortOrder() { return sortOrder; }
    public String metavariable() { return metavariable; }
    public String parameterName() { return parameterName; }
    public boolean required() { return required; }
}
