/*
 * Immutable pair of a source scope and a slot from an AlleRio rule's findings, compared by value,
 * with both parts required to be non-blank.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model;

import java.util.Objects;

/** One context relationship from an AlleRio rule's findings. */
public final class AlleRioContextRelation {
    private final String sourceScope;
    private final String slot;

    public AlleRioContextRelation(String sourceScope, String slot) {
        this.sourceScope = Objects.requireNonNull(sourceScope);
        this.slot = Objects.requireNonNull(slot);
        // The null checks run first, so a null gives NullPointerException while a blank value
        // gives IllegalArgumentException; values are not trimmed, so " a " keeps its spaces.
        if (sourceScope.isBlank() || slot.isBlank()) {
            throw new IllegalArgumentException("Relationship needs source and slot");
        }
    }

    public String sourceScope() {
        return sourceScope;
    }

    public String slot() {
        return slot;
    }

    @Override
    public boolean equals(Object object) {
        // The pattern-matching instanceof also returns false for null.
        if (!(object instanceof AlleRioContextRelation that)) {
            return false;
        }
        return sourceScope.equals(that.sourceScope) && slot.equals(that.slot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceScope, slot);
    }
}
