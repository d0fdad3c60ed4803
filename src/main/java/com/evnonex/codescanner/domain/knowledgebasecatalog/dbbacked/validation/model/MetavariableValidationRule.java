/*
 * Immutable value describing one metavariable constraint of a rule: the rule id, a constraint
 * type, the metavariable name, and optional operator, threshold, minimum length and regex
 * settings. It exposes each field through both record-style and getter-style accessors, and
 * defines value equality over all seven fields.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.validation.model;

import java.beans.ConstructorProperties;
import java.util.Objects;

/**
 * 单条元变量约束。
 */
public final class MetavariableValidationRule {
    /**
     * Only ruleId, type and metavar are required; operator, threshold, minLength and regex may be
     * null, so callers must check them before use.
     */
    private final String ruleId;
    private final String type;
    private final String metavar;
    private final String operator;
    private final Integer threshold;
    private final Integer minLength;
    private final String regex;

    /** 创建单条元变量约束。 */
    @ConstructorProperties({"ruleId", "type", "metavar", "operator", "threshold", "minLength", "regex"})
    public MetavariableValidationRule(String ruleId,
                                      String type,
                                      String metavar,
                                      String operator,
                                      Integer threshold,
                                      Integer minLength,
                                      String regex) {
        // The annotation above lets frameworks that read java.beans.ConstructorProperties bind
        // named properties to these parameters in this order; the three checks throw
        // NullPointerException with a message naming the missing field.
        Objects.requireNonNull(ruleId, "ruleId is required");
        Objects.requireNonNull(type, "type is required");
        Objects.requireNonNull(metavar, "metavar is required");
        this.ruleId = ruleId;
        this.type = type;
        this.metavar = metavar;
        this.operator = operator;
        this.threshold = threshold;
        this.minLength = minLength;
        this.regex = regex;
    }

    // 字段访问器
    public String ruleId() { return ruleId; }
    /**
     * Each field has a plain accessor and a get-prefixed twin returning the same value, so both
     * record-style callers and JavaBean-style tools can read it.
     */
    public String getRuleId() { return ruleId; }
    public String type() { return type; }
    public String getType() { return type; }
    public String metavar() { return metavar; }
    public String getMetavar() { return metavar; }
    public String operator() { return operator; }
    public String getOperator() { return operator; }
    public Integer threshold() { return threshold; }
    public Integer getThreshold() { return threshold; }
    public Integer minLength() { return minLength; }
    public Integer getMinLength() { return minLength; }
    public String regex() { return regex; }
    public String getRegex() { return regex; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an object counts as equal only when its runtime
        // class is exactly this one.
        if (o == null || getClass() != o.getClass()) return false;
        MetavariableValidationRule that = (MetavariableValidationRule) o;
        // Objects.equals is used for every field because four of them may be null; two rules with
        // the same values, including the same nulls, are equal.
        return Objects.equals(ruleId, that.ruleId)
                && Objects.equals(type, that.type)
                && Objects.equals(metavar, that.metavar)
                && Objects.equals(operator, that.operator)
                && Objects.equals(threshold, that.threshold)
                && Objects.equals(minLength, that.minLength)
                && Objects.equals(regex, that.regex);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal rules always share a hash
        // code.
        return Objects.hash(ruleId, type, metavar, operator, threshold, minLength, regex);
    }

    @Override
    public String toString() {
        // Nullable fields print as the text "null", for example operator=null when no operator was
        // given.
        return "MetavariableValidationRule[ruleId=" + ruleId + ", type=" + type
                + ", metavar=" + metavar + ", operator=" + operator
                + ", threshold=" + threshold + ", minLength=" + minLength + ", regex=" + regex + "]";
    }
}
