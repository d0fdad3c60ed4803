/*
 * Records a known default for one named parameter of a catalogued API, with its confidence and
 * source reference; effectiveValue chooses between the algorithm lookup key and the literal
 * default.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;

import java.util.Objects;

public record CryptoFunctionParameterDefault(
        String catalogApiKey,
        String catalogSignatureKey,
        String parameterName,
        String defaultValue,
        String algorithmLookupKey,
        ConfidenceScore confidence,
        String sourceReference) {

    /**
     * Shorter form for defaults not tied to a signature, delegating with an empty signature key.
     */
    public CryptoFunctionParameterDefault(
            String catalogApiKey,
            String parameterName,
            String defaultValue,
            String algorithmLookupKey,
            ConfidenceScore confidence,
            String sourceReference) {
        this(catalogApiKey, "", parameterName, defaultValue, algorithmLookupKey, confidence, sourceReference);
    }

    @SuppressWarnings("squid:S00107")
    public CryptoFunctionParameterDefault(
            String catalogApiKey,
            String catalogSignatureKey,
            String parameterName,
            String defaultValue,
            String algorithmLookupKey,
            ConfidenceScore confidence,
            String sourceReference) {
        // API key, parameter name, confidence and source reference are required, while signature
        // key, default value and lookup key fall back to empty strings, so isBlank in
        // effectiveValue never meets null.
        this.catalogApiKey = Objects.requireNonNull(catalogApiKey);
        this.catalogSignatureKey = catalogSignatureKey == null ? "" : catalogSignatureKey;
        this.parameterName = Objects.requireNonNull(parameterName);
        this.defaultValue = defaultValue == null ? "" : defaultValue;
        this.algorithmLookupKey = algorithmLookupKey == null ? "" : algorithmLookupKey;
        this.confidence = Objects.requireNonNull(confidence);
        this.sourceReference = Objects.requireNonNull(sourceReference);
    }

    /**
     * A non-blank lookup key wins: lookup key "x" with default "16" yields "x", while lookup key "
     * " yields "16".
     */
    public String effectiveValue() {
        return algorithmLookupKey.isBlank() ? defaultValue : algorithmLookupKey;
    }
}
