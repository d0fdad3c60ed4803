package com.evnonex.codescanner.domain.model.analysis.fips;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;

import java.util.List;
import java.util.Objects;

/**
 * Source-backed FIPS review result attached to an analyzer finding.
 */
public final class FipsSourceAssessment {
    /**
     * Every list field is an unmodifiable copy, and every optional string is never null (an empty
     * string at most), so accessors can return fields directly.
     */
    private final FipsSourceAssessmentStatus status;
    private final FipsNotAssessedReason notAssessedReason;
    private final String assessmentName;
    private final String standard;
    private final String disclaimer;
    private final String reason;
    private final List<String> assessmentBasis;
    private final List<String> requiredEvidence;
    private final List<String> recommendations;
    private final String remediationAction;
    private final String matchedRuleCode;
    private final String violationType;
    private final String severity;
    private final String matchedOperation;
    private final String matchedAlgorithm;
    private final String sourceDocument;
    private final String sourceUrl;
    private final String sourceSection;

    /** Creates a new FIPS source assessment. */
    public FipsSourceAssessment(FipsSourceAssessmentStatus status, String assessmentName, String standard, String disclaimer,
            String reason, List<String> assessmentBasis, List<String> requiredEvidence, List<String> recommendations,
            String remediationAction, String matchedRuleCode, String violationType, String severity, String matchedOperation,
            String matchedAlgorithm, String sourceDocument, String sourceUrl, String sourceSection) {
        // Status is checked first, so a null status fails before any text field is validated.
        this.status = Objects.requireNonNull(status, "status is required");
        // Public construction always starts with UNSPECIFIED. Another reason can be set only
        // through withNotAssessedReason.
        this.notAssessedReason = FipsNotAssessedReason.UNSPECIFIED;
        // Required text fails on null, empty or whitespace-only input. For example, "  " throws
        // IllegalArgumentException("assessmentName is required").
        this.assessmentName = required(assessmentName, "assessmentName");
        this.standard = required(standard, "standard");
        this.disclaimer = required(disclaimer, "disclaimer");
        this.reason = required(reason, "reason");
        // List.copyOf detaches the lists from the caller's copies and rejects null elements as
        // well as a null list. An empty list is accepted.
        this.assessmentBasis = List.copyOf(Objects.requireNonNull(assessmentBasis, "assessmentBasis is required"));
        this.requiredEvidence = List.copyOf(Objects.requireNonNull(requiredEvidence, "requiredEvidence is required"));
        this.recommendations = List.copyOf(Objects.requireNonNull(recommendations, "recommendations are required"));
        // Optional fields turn null into "" so readers never need a null check. Whitespace is kept
        // as given.
        this.remediationAction = optional(remediationAction);
        this.matchedRuleCode = optional(matchedRuleCode);
        this.violationType = optional(violationType);
        this.severity = optional(severity);
        this.matchedOperation = optional(matchedOperation);
        this.matchedAlgorithm = optional(matchedAlgorithm);
        this.sourceDocument = optional(sourceDocument);
        this.sourceUrl = optional(sourceUrl);
        this.sourceSection = optional(sourceSection);
    }

    /**
     * Copy constructor. The lists are shared rather than copied again because they are already
     * unmodifiable.
     */
    private FipsSourceAssessment(FipsSourceAssessment assessment, FipsNotAssessedReason notAssessedReason) {
        this.status = assessment.status;
        // A null reason is rejected here, so a copy can never lose its reason to null.
        this.notAssessedReason = Objects.requireNonNull(notAssessedReason, "notAssessedReason is required");
        this.assessmentName = assessment.assessmentName;
        this.standard = assessment.standard;
        this.disclaimer = assessment.disclaimer;
        this.reason = assessment.reason;
        this.assessmentBasis = assessment.assessmentBasis;
        this.requiredEvidence = assessment.requiredEvidence;
        this.recommendations = assessment.recommendations;
        this.remediationAction = assessment.remediationAction;
        this.matchedRuleCode = assessment.matchedRuleCode;
        this.violationType = assessment.violationType;
        this.severity = assessment.severity;
        this.matchedOperation = assessment.matchedOperation;
        this.matchedAlgorithm = assessment.matchedAlgorithm;
        this.sourceDocument = assessment.sourceDocument;
        this.sourceUrl = assessment.sourceUrl;
        this.sourceSection = assessment.sourceSection;
    }

    /** Returns a copy carrying why this finding was excluded from FIPS review. */
    public FipsSourceAssessment withNotAssessedReason(FipsNotAssessedReason notAssessedReason) {
        // Leaves this instance unchanged. Every field except the reason is carried over, including
        // the status.
        return new FipsSourceAssessment(this, notAssessedReason);
    }

    /** Returns why this finding was excluded from FIPS review. */
    public FipsNotAssessedReason notAssessedReason() {
        return notAssessedReason;
    }

    /** Returns the source-backed assessment status. */
    public FipsSourceAssessmentStatus status() {
        return status;
    }

    /** Returns the stable report status label. */
    public String label() {
        return status.label();
    }

    /** Returns the UI status label. */
    public String displayLabel() {
        return status.displayLabel();
    }

    /** Returns the source-backed assessment name shown to users. */
    public String assessmentName() {
        return assessmentName;
    }

    /** Returns the FIPS standard used for the assessment. */
    public String standard() {
        return standard;
    }

    /** Returns the disclaimer for this assessment. */
    public String disclaimer() {
        return disclaimer;
    }

    /** Returns the concise reason for the assessment. */
    public String reason() {
        return reason;
    }

    /** Returns the basis of the assessment. */
    public List<String> assessmentBasis() {
        return assessmentBasis;
    }

    /** Returns evidence still required before stronger claims. */
    public List<String> requiredEvidence() {
        return requiredEvidence;
    }

    /** Returns review recommendations. */
    public List<String> recommendations() {
        return recommendations;
    }

    /** Returns the remediation action, or an empty string. */
    public String remediationAction() {
        return remediationAction;
    }

    /** Returns the matched rule code, or an empty string. */
    public String matchedRuleCode() {
        return matchedRuleCode;
    }

    /** Returns the violation type, or an empty string. */
    public String violationType() {
        return violationType;
    }

    /** Returns the matched severity, or an empty string. */
    public String severity() {
        return severity;
    }

    /** Returns the matched operation, or an empty string. */
    public String matchedOperation() {
        return matchedOperation;
    }

    /** Returns the matched algorithm, or an empty string. */
    public String matchedAlgorithm() {
        return matchedAlgorithm;
    }

    /** Returns the source document, or an empty string. */
    public String sourceDocument() {
        return sourceDocument;
    }

    /** Returns the source URL, or an empty string. */
    public String sourceUrl() {
        return sourceUrl;
    }

    /** Returns the source section, or an empty string. */
    public String sourceSection() {
        return sourceSection;
    }

    /**
     * Blank input is checked after normalizing, so null and blank strings both give the same error
     * message.
     */
    private static String required(String value, String name) {
        String normalized = optional(value);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return normalized;
    }

    /**
     * Returns the value unchanged unless it is null. It does not trim.
     */
    private static String optional(String value) {
        return value == null ? "" : value;
    }
}
