/*
 * Classifies the kind of a finding. fromText falls back to UNKNOWN for null, blank or unknown
 * text, and only operations and constructs count as reviewable crypto activity.
 */
package com.evnonex.codescanner.domain.model.analysis.findings;

import java.util.Locale;

public enum FindingKind {
    CRYPTO_OPERATION,
    CRYPTO_CONSTRUCT,
    PARAMETER_TRACE,
    OBJECT_SCOPE_TRACE,
    OBJECT_METHOD_TRACE,
    ANTI_PATTERN_SIGNAL,
    UNKNOWN;

    public static FindingKind fromText(String value) {
        if (value == null || value.isBlank()) {
            return UNKNOWN;
        }
        // Case and surrounding spaces are ignored, so " crypto_construct " gives CRYPTO_CONSTRUCT.
        try {
            return FindingKind.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return UNKNOWN;
        }
    }

    public boolean isReviewableCryptoActivity() {
        return this == CRYPTO_OPERATION || this == CRYPTO_CONSTRUCT;
    }
}
