/*
 * Describes one resolver by its code, language, supported origin and evidence source, priority,
 * active flag, default confidence, review status and the parameter semantics it can resolve.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record ParameterEvidenceResolverMetadata(
        String resolverCode,
        String language,
        String supportedOrigin,
        String supportedEvidenceSource,
        int priority,
        boolean active,
        String defaultConfidence,
        String reviewStatus,
        List<String> supportedParameterSemantics) {

    public ParameterEvidenceResolverMetadata {
        resolverCode = Objects.requireNonNull(resolverCode);
        language = Objects.requireNonNull(language);
        supportedOrigin = Objects.requireNonNull(supportedOrigin);
        supportedEvidenceSource = Objects.requireNonNull(supportedEvidenceSource);
        defaultConfidence = Objects.requireNonNull(defaultConfidence);
        reviewStatus = Objects.requireNonNull(reviewStatus);
        // The semantics list is copied, so later changes to the caller's list do not show here,
        // and a null element throws.
        supportedParameterSemantics = List.copyOf(Objects.requireNonNull(supportedParameterSemantics));
    }

    public boolean supportsParameter(String parameterSemantic) {
        String normalized = normalizeSemantic(parameterSemantic);
        return supportedParameterSemantics.stream()
                .map(ParameterEvidenceResolverMetadata::normalizeSemantic)
                .anyMatch(normalized::equals);
    }

    /**
     * Trims, lower-cases and drops every run of non-alphanumeric characters, so "Key-Size" and "
     * key_size " both become "keysize" and match in supportsParameter; null becomes the empty
     * string.
     */
    private static String normalizeSemantic(String parameterSemantic) {
        return parameterSemantic == null
                ? ""
                : parameterSemantic.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }
}
