/*
 * Immutable record describing one cryptographic parameter: the expression detected, its value, how
 * it was resolved, the confidence, where the value came from, how the evidence was obtained, the
 * flow path and the policy results. The compact constructor rejects every null component and
 * replaces both lists with unmodifiable copies, so an instance cannot change after it is built.
 * withPolicyAssessments builds a new instance with a different assessment list, and the getX
 * methods expose the same values to bean-style readers.
 */
package com.evnonex.codescanner.domain.model.analysis.parameters;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

/**
 * Semantic evidence explaining the value and provenance of a cryptographic
 * parameter.
 */
public record ParameterEvidence(
        String detectedExpression,
        String value,
        ParameterResolution resolution,
        ConfidenceScore confidence,
        ParameterOrigin origin,
        ParameterEvidenceSource evidenceSource,
        List<ParameterFlowStep> flowPath,
        List<ParameterPolicyAssessment> policyAssessments
) {
    /**
     * The names are listed in the canonical constructor's parameter order so that bean-aware tools
     * can bind properties by name; if a component is added, moved or renamed, this list must be
     * changed to match.
     */
    @ConstructorProperties({"detectedExpression", "value", "resolution", "confidence", "origin", "evidenceSource",
            "flowPath", "policyAssessments"})
    public ParameterEvidence {
        Objects.requireNonNull(detectedExpression, "detectedExpression is required");
        Objects.requireNonNull(value, "value is required");
        Objects.requireNonNull(resolution, "resolution is required");
        Objects.requireNonNull(confidence, "confidence is required");
        Objects.requireNonNull(origin, "origin is required");
        Objects.requireNonNull(evidenceSource, "evidenceSource is required");
        Objects.requireNonNull(flowPath, "flowPath is required");
        Objects.requireNonNull(policyAssessments, "policyAssessments are required");
        // List.copyOf detaches the record from the caller's list and returns an unmodifiable list.
        // It also throws NullPointerException for any null step or assessment element, so null
        // entries are rejected along with null lists.
        flowPath = List.copyOf(flowPath);
        policyAssessments = List.copyOf(policyAssessments);
    }

    /**
     * Goes through the canonical constructor, so the new list is null-checked and copied in the
     * same way; the receiver is left unchanged. An empty list gives evidence with no assessments.
     */
    public ParameterEvidence withPolicyAssessments(
            List<ParameterPolicyAssessment> evaluatedPolicyAssessments) {
        return new ParameterEvidence(
                detectedExpression,
                value,
                resolution,
                confidence,
                origin,
                evidenceSource,
                flowPath,
                evaluatedPolicyAssessments);
    }

    /**
     * These getters return the same values as the record accessors, including the unmodifiable
     * list copies, for code that reads bean-style getX properties.
     */
    public String getDetectedExpression() {
        return detectedExpression;
    }

    public String getValue() {
        return value;
    }

    public ParameterResolution getResolution() {
        return resolution;
    }

    public ConfidenceScore getConfidence() {
        return confidence;
    }

    public ParameterOrigin getOrigin() {
        return origin;
    }

    public ParameterEvidenceSource getEvidenceSource() {
        return evidenceSource;
    }

    public List<ParameterFlowStep> getFlowPath() {
        return flowPath;
    }

    public List<ParameterPolicyAssessment> getPolicyAssessments() {
        return policyAssessments;
    }
}
