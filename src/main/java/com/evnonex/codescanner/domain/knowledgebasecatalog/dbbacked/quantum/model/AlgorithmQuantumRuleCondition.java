/*
 * Immutable single parameter test of a quantum rule, made of a sort position, a parameter name, an
 * operator and a comparison value, all kept as raw text except the position.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.quantum.model;

import java.util.Objects;

/** 单个参数条件。 */
public final class AlgorithmQuantumRuleCondition {
    /**
     * Stored as given, with no uniqueness or sign check; ordering the conditions is left to
     * whatever sorts them.
     */
    private final int sortOrder;
    private final String parameterName;
    /**
     * The operator and comparison value are not parsed or validated here, so any non-null text,
     * including an empty string, is accepted.
     */
    private final String operator;
    private final String comparisonValue;

    /** 创建单个算法量子风险条件。 */
    public AlgorithmQuantumRuleCondition(int sortOrder,
                                         String parameterName,
                                         String operator,
                                         String comparisonValue) {
        this.sortOrder = sortOrder;
        this.parameterName = Objects.requireNonNull(parameterName);
        this.operator = Objects.requireNonNull(operator);
        this.comparisonValue = Objects.requireNonNull(comparisonValue);
    }

    /** 返回 sortOrder。 */
    public int sortOrder() {
        return sortOrder;
    }

    /** 返回 parameterName。 */
    public String parameterName() {
        return parameterName;
    }

    /** 返回 operator。 */
    public String operator() {
        return operator;
    }

    /** 返回 comparisonValue。 */
    public String comparisonValue() {
        return comparisonValue;
    }
}
