/*
 * Holds report settings: whether rule identifiers are included, and a scanner version. The version
 * falls back to "unknown" and must be non-blank after trimming.
 */
package com.evnonex.codescanner.domain.model.reporting;

import java.util.Objects;

public record ReportGenerationOptions(boolean includeRuleIdentifiers, String scannerVersion) {
    public ReportGenerationOptions(boolean includeRuleIdentifiers) {
        this(includeRuleIdentifiers, "unknown");
    }

    public ReportGenerationOptions {
        // For example, "  2.1 " is stored as "2.1", while "   " trims to empty and throws
        // IllegalArgumentException.
        scannerVersion = Objects.requireNonNull(scannerVersion, "scannerVersion is required").trim();
        if (scannerVersion.isEmpty()) {
            throw new IllegalArgumentException("scannerVersion must not be blank");
        }
    }

    public static ReportGenerationOptions defaults() {
        return new ReportGenerationOptions(false);
    }

    public boolean getIncludeRuleIdentifiers() { return includeRuleIdentifiers; }
}
