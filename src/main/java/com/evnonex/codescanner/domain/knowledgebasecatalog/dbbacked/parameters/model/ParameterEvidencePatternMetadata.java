/*
 * Links a resolver code to one pattern code, the sink parameter semantic it feeds and its
 * propagation kind, with confidence and review status kept as plain Strings; every component is
 * required and a null throws NullPointerException.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.Objects;

public record ParameterEvidencePatternMetadata(
        String resolverCode,
        String patternCode,
        String sinkParameterSemantic,
        String propagationKind,
        String confidence,
        String reviewStatus) {

    public ParameterEvidencePatternMetadata {
        resolverCode = Objects.requireNonNull(resolverCode);
        patternCode = Objects.requireNonNull(patternCode);
        sinkParameterSemantic = Objects.requireNonNull(sinkParameterSemantic);
        propagationKind = Objects.requireNonNull(propagationKind);
        confidence = Objects.requireNonNull(confidence);
        reviewStatus = Objects.requireNonNull(reviewStatus);
    }
}
