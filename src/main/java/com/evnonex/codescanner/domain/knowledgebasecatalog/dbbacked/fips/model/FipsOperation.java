package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.Locale;

/**
 * The cryptographic action a FIPS violation rule applies to.
 */
public enum FipsOperation {
    ENCRYPT,
    DECRYPT,
    SIGN,
    VERIFY,
    KEY_GENERATE,
    UNKNOWN;

    /**
     * Null, blank and unrecognized text give UNKNOWN; case and surrounding spaces are ignored.
     */
    public static FipsOperation fromText(String value) {
        if (value == null || value.isBlank()) {
            return UNKNOWN;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "ASYMMETRIC_KEYGEN", "KEYGEN", "KEY_GENERATION" -> KEY_GENERATE;
            default -> {
                try {
                    yield valueOf(normalized);
                } catch (IllegalArgumentException e) {
                    yield UNKNOWN;
                }
            }
        };
    }
}
