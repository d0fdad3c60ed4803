/*
 * Holds one policy constraint whose parameter names, operations and algorithms are kept as
 * unmodifiable copies, next to a numeric minimum, expected value, message, remediation and risk
 * signal.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

/**
 * Domain model representing a parameter policy rule.
 * Defines constraints on cryptographic parameters for specific algorithms and operations.
 */
public record ParameterPolicyRule(
        String id,
        List<String> parameterNames,
        List<String> operations,
        List<String> algorithms,
        long minimum,
        String expected,
        String message,
        String remediation,
        String riskSignal) {

    /**
     * The annotation names each constructor parameter, so frameworks that read
     * java.beans.ConstructorProperties can bind named properties to this compact constructor.
     */
    @ConstructorProperties({
            "id",
            "parameterNames",
            "operations",
            "algorithms",
            "minimum",
            "expected",
            "message",
            "remediation",
            "riskSignal"
    })
    public ParameterPolicyRule {
        // Every reference component is required and fails with a NullPointerException naming it;
        // minimum is a primitive long and is not checked.
        Objects.requireNonNull(id, "id is required");
        Objects.requireNonNull(parameterNames, "parameterNames are required");
        Objects.requireNonNull(operations, "operations are required");
        Objects.requireNonNull(algorithms, "algorithms are required");
        Objects.requireNonNull(expected, "expected is required");
        Objects.requireNonNull(message, "message is required");
        Objects.requireNonNull(remediation, "remediation is required");
        Objects.requireNonNull(riskSignal, "riskSignal is required");

        // The copies run after the null checks, so the stored lists are unmodifiable and a null
        // element inside any list also throws.
        parameterNames = List.copyOf(parameterNames);
        operations = List.copyOf(operations);
        algorithms = List.copyOf(algorithms);
    }

    /**
     * The get-prefixed methods return the same values as the record accessors, for callers that
     * expect JavaBean-style getters.
     */
    public String getId() {
        return id;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public List<String> getOperations() {
        return operations;
    }

    public List<String> getAlgorithms() {
        return algorithms;
    }

    public long getMinimum() {
        return minimum;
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

    public String getRiskSignal() {
        return riskSignal;
    }
}
