/*
 * Pairs the rule id of a finding that was not accepted with the reason it was turned away; both
 * are required and non-null. Instances are immutable and are equal when both strings match, so
 * repeated rejections of the same rule for the same reason collapse into one entry in a set.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import java.beans.ConstructorProperties;
import java.util.Objects;

/**
 * Parse edilemeyen veya güvenilir kabul edilmeyen bir bulguyu reddetmenin nedeni ile taşır.
 *
 * @param ruleId tetiklenen ruleId değeri
 * @param reason bulgunun reddedilme nedeni
 */
public final class RejectedAlleRioFinding {
    private final String ruleId;
    private final String reason;

    @ConstructorProperties({"ruleId", "reason"})
    public RejectedAlleRioFinding(String ruleId, String reason) {
        // Only null is rejected, with a message naming the missing argument; empty strings are
        // accepted.
        Objects.requireNonNull(ruleId, "ruleId is required");
        Objects.requireNonNull(reason, "reason is required");
        this.ruleId = ruleId;
        this.reason = reason;
    }

    public final String ruleId() {
        return this.ruleId;
    }

    public final String getRuleId() {
        return this.ruleId;
    }

    public final String reason() {
        return this.reason;
    }

    public final String getReason() {
        return this.reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RejectedAlleRioFinding that = (RejectedAlleRioFinding) o;
        return java.util.Objects.equals(this.ruleId, that.ruleId) &&
               java.util.Objects.equals(this.reason, that.reason);
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hash(ruleId, reason);
    }

    @Override
    public final String toString() {
        return "RejectedAlleRioFinding[" +
               "ruleId=" + ruleId +
               ", reason=" + reason +
               "]";
    }
}
