/*
 * Holds one immutable review of an operation group: text fields for classification, summary,
 * remediation direction, code improvement and developer action, plus lists for basis, known and
 * missing context, questions, checks and migration dependencies. The constructor takes
 * unmodifiable copies of every list, so later changes to the caller's lists do not show through.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;
import java.util.Objects;

public final class OperationGroupReview {
    public final String secureCodingClassification;
    public final String assessmentSummary;
    public final List<String> assessmentBasis;
    public final List<String> knownContext;
    public final List<String> missingContext;
    public final List<ReviewQuestion> manualReviewQuestions;
    public final String remediationDirection;
    public final List<String> developerChecks;
    public final String codeImprovement;
    public final List<String> migrationDependencies;
    public final String developerAction;

    public OperationGroupReview(
            String secureCodingClassification,
            String assessmentSummary,
            List<String> assessmentBasis,
            List<String> knownContext,
            List<String> missingContext,
            List<ReviewQuestion> manualReviewQuestions,
            String remediationDirection,
            List<String> developerChecks,
            String codeImprovement,
            List<String> migrationDependencies,
            String developerAction
    ) {
        // Each text field must be non-null or construction fails with NullPointerException; empty
        // strings are accepted.
        this.secureCodingClassification = Objects.requireNonNull(secureCodingClassification);
        this.assessmentSummary = Objects.requireNonNull(assessmentSummary);
        // List.copyOf throws NullPointerException for a null list or a null element, so callers
        // must pass an empty list rather than null.
        this.assessmentBasis = List.copyOf(assessmentBasis);
        this.knownContext = List.copyOf(knownContext);
        this.missingContext = List.copyOf(missingContext);
        this.manualReviewQuestions = List.copyOf(manualReviewQuestions);
        this.remediationDirection = Objects.requireNonNull(remediationDirection);
        this.developerChecks = List.copyOf(developerChecks);
        this.codeImprovement = Objects.requireNonNull(codeImprovement);
        this.migrationDependencies = List.copyOf(migrationDependencies);
        this.developerAction = Objects.requireNonNull(developerAction);
    }
}
