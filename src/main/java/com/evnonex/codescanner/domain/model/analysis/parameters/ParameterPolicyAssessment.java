/*
 * Immutable record of one parameter rule's outcome: the rule id, whether it passed, the numeric
 * value that was checked, the expected value as text, a message and remediation advice.
 */
package com.evnonex.codescanner.domain.model.analysis.parameters;

import java.beans.ConstructorProperties;
import java.util.Objects;

/**
 * Policy evaluation for one declarative parameter rule.
 */
public record ParameterPolicyAssessment(
        String ruleId,
        boolean passed,
        long actualValue,
        String expected,
        String message,
        String remediation
) {
    /**
     * The four string components are required, and a null one throws NullPointerException; passed
     * and actualValue are primitives and need no check. The getters include getPassed rather than
     * isPassed, and that is the name bean-style readers see.
     */
    @ConstructorProperties({"ruleId", "passed", "actualValue", "expected", "message", "remediation"})
    public ParameterPolicyAssessment {
        Objects.requireNonNull(ruleId, "ruleId is required");
        Objects.requireNonNull(expected, "expected is required");
        Objects.requireNonNull(message, "message is required");
        Objects.requireNonNull(remediation, "remediation is required");
    }

    public String getRuleId() {
        return ruleId;
    }

    public boolean getPassed() {
        return passed;
    }

    public long getActualValue() {
        return actualValue;
    }

    public String getExpected() {
        return expected;
    }

    public String getMessage() {
        return message;
    }

    public String getRemediation() {
        return remediation;
    }
}
