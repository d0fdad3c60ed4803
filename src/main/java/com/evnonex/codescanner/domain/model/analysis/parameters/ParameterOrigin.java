/*
 * Classifies where a parameter value came from, from literals and constants through configuration
 * and external input to catalog defaults, and parses free text leniently.
 */
package com.evnonex.codescanner.domain.model.analysis.parameters;

/**
 * Origin classification for a cryptographic parameter value.
 */
public enum ParameterOrigin {
    LITERAL,
    SYMBOLIC_CONSTANT,
    LOCAL_VALUE,
    METHOD_RETURN,
    CONSTRUCTOR_OR_FIELD,
    BUILDER_OR_WRAPPER,
    ENVIRONMENT,
    CONFIGURATION,
    EXTERNAL_INPUT,
    RULE_METADATA,
    CATALOG_DEFAULT,
    GROUP_RESOLVED,
    UNKNOWN;

    /**
     * Null, blank or unmatched text returns UNKNOWN. Matching trims and upper-cases the text
     * first, so "literal" gives LITERAL.
     */
    public static ParameterOrigin fromText(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return UNKNOWN;
        }
        try {
            return valueOf(rawValue.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN;
        }
    }
}
