/*
 * Describes an external runtime boundary of some type for a library, with the pattern that detects
 * it, the parameter semantic it affects, the question for manual review, a default action and a
 * review status.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.Objects;

public record ExternalRuntimeBoundaryMetadata(
        String boundaryType,
        String language,
        String library,
        String detectionPattern,
        String affectedParameterSemantic,
        String manualReviewQuestion,
        String defaultAction,
        String reviewStatus) {

    public ExternalRuntimeBoundaryMetadata {
        boundaryType = Objects.requireNonNull(boundaryType);
        // Language and affected semantic are optional and become empty strings when null; every
        // other component throws NullPointerException when null.
        language = language == null ? "" : language;
        library = Objects.requireNonNull(library);
        detectionPattern = Objects.requireNonNull(detectionPattern);
        affectedParameterSemantic = affectedParameterSemantic == null ? "" : affectedParameterSemantic;
        manualReviewQuestion = Objects.requireNonNull(manualReviewQuestion);
        defaultAction = Objects.requireNonNull(defaultAction);
        reviewStatus = Objects.requireNonNull(reviewStatus);
    }
}
