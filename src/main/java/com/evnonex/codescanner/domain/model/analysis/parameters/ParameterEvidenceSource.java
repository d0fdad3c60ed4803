/*
 * Enumerates the ways parameter evidence was established, with a lenient parser that turns free
 * text into a constant.
 */
package com.evnonex.codescanner.domain.model.analysis.parameters;

/**
 * Mechanism that established or preserved parameter evidence.
 */
public enum ParameterEvidenceSource {
    DIRECT_CAPTURE,
    CONSTANT_PROPAGATION,
    INTRAFILE_DATA_FLOW,
    RULE_METADATA,
    REFERENCE_CATALOG,
    GROUP_MEMBER_FINDING,
    RETAINED_CONTEXT,
    UNKNOWN;

    /**
     * Null, blank or unrecognised text gives UNKNOWN instead of throwing. Any other text is
     * trimmed and upper-cased first, so " direct_capture " gives DIRECT_CAPTURE.
     */
    public static ParameterEvidenceSource fromText(String rawValue) {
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
