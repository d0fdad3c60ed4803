/*
 * Records how one parameter value was found: the expression seen in the report, the resolved
 * value, an optional separate value expression, whether the value was propagated, its origin and
 * evidence source, and the ordered flow steps behind it. Both constructors end in the
 * seven-argument one. That constructor checks the required fields, stores an unmodifiable copy of
 * the flow path and falls back to value when no value expression is given. Instances compare by
 * all seven fields, and ParsedAlleRioFinding keeps them as the values of its parameterEvidence
 * map.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

/**
 * Parametrenin somut değerini, kullanıcı için gösterilebilir kaynak zincirini ve güven kaynağını taşır.
 *
 * @param detectedExpression raporda göründüğü haliyle ilgili kaynak parçası
 * @param value parametreye çözümlenmiş somut değer
 * @param propagated değerin başka bir kaynaktan türetilip türetilmediği
 * @param origin değerin analiz kaynağı
 * @param evidenceSource kanıt kaynağı
 * @param flowPath değerin kaynağa doğru akış adımları
 * @param valueExpression değerin ifadesi; verilmezse value kullanılır
 */
public final class ParsedParameterEvidence {
    private final String detectedExpression;
    private final String value;
    /**
     * Never null after construction, because it falls back to value, which is required.
     */
    private final String valueExpression;
    private final boolean propagated;
    private final String origin;
    private final String evidenceSource;
    /**
     * Unmodifiable, and keeps the order in which the steps were supplied.
     */
    private final List<ParameterFlowStep> flowPath;

    /**
     * Shorthand for evidence whose value expression is the value itself. It gives the same result
     * as calling the longer constructor with null as the last argument.
     */
    public ParsedParameterEvidence(String detectedExpression, String value, boolean propagated, String origin, String evidenceSource, List<ParameterFlowStep> flowPath) {
        this(detectedExpression, value, propagated, origin, evidenceSource, flowPath, value);
    }

    /**
     * Among the reference arguments only valueExpression may be null. The other five are checked
     * in declaration order before any field is assigned.
     */
    @ConstructorProperties({"detectedExpression", "value", "propagated", "origin", "evidenceSource", "flowPath", "valueExpression"})
    public ParsedParameterEvidence(String detectedExpression, String value, boolean propagated, String origin, String evidenceSource, List<ParameterFlowStep> flowPath, String valueExpression) {
        Objects.requireNonNull(detectedExpression, "detectedExpression is required");
        Objects.requireNonNull(value, "value is required");
        Objects.requireNonNull(origin, "origin is required");
        Objects.requireNonNull(evidenceSource, "evidenceSource is required");
        Objects.requireNonNull(flowPath, "flowPath is required");
        // List.copyOf returns an unmodifiable list and rejects null elements with
        // NullPointerException, so an empty path is allowed but a path containing null is not.
        List<ParameterFlowStep> safeFlowPath = List.copyOf(flowPath);
        this.detectedExpression = detectedExpression;
        this.value = value;
        // Example: value "256" with valueExpression null stores "256" in both fields, while
        // valueExpression "KEY_BITS" keeps the two apart.
        this.valueExpression = valueExpression == null ? value : valueExpression;
        this.propagated = propagated;
        this.origin = origin;
        this.evidenceSource = evidenceSource;
        this.flowPath = safeFlowPath;
    }

    public final String detectedExpression() {
        return this.detectedExpression;
    }

    public final String getDetectedExpression() {
        return this.detectedExpression;
    }

    public final String value() {
        return this.value;
    }

    public final String getValue() {
        return this.value;
    }

    public final String valueExpression() {
        return this.valueExpression;
    }

    public final String getValueExpression() {
        return this.valueExpression;
    }

    public final boolean propagated() {
        return this.propagated;
    }

    public final boolean getPropagated() {
        return this.propagated;
    }

    public final String origin() {
        return this.origin;
    }

    public final String getOrigin() {
        return this.origin;
    }

    public final String evidenceSource() {
        return this.evidenceSource;
    }

    public final String getEvidenceSource() {
        return this.evidenceSource;
    }

    /**
     * Both accessors return the unmodifiable list itself, so callers cannot reorder or extend the
     * path.
     */
    public final List<ParameterFlowStep> flowPath() {
        return this.flowPath;
    }

    public final List<ParameterFlowStep> getFlowPath() {
        return this.flowPath;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParsedParameterEvidence that = (ParsedParameterEvidence) o;
        // flowPath compares element by element in order, so the same steps in a different order
        // make unequal evidence. valueExpression is compared even when it only repeats value.
        return java.util.Objects.equals(this.detectedExpression, that.detectedExpression) &&
               java.util.Objects.equals(this.value, that.value) &&
               java.util.Objects.equals(this.valueExpression, that.valueExpression) &&
               java.util.Objects.equals(this.propagated, that.propagated) &&
               java.util.Objects.equals(this.origin, that.origin) &&
               java.util.Objects.equals(this.evidenceSource, that.evidenceSource) &&
               java.util.Objects.equals(this.flowPath, that.flowPath);
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hash(detectedExpression, value, valueExpression, propagated, origin, evidenceSource, flowPath);
    }

    @Override
    public final String toString() {
        return "ParsedParameterEvidence[" +
               "detectedExpression=" + detectedExpression +
               ", value=" + value +
               ", valueExpression=" + valueExpression +
               ", propagated=" + propagated +
               ", origin=" + origin +
               ", evidenceSource=" + evidenceSource +
               ", flowPath=" + flowPath +
               "]";
    }
}
