/*
 * Describes the rule directory chosen for a scan, together with flags about language-specific
 * rules, the generic fallback, generic rules and packaged rules, plus warnings. Only
 * selectedDirectory is checked for null. The flags are stored as passed without cross-checks, and
 * warnings are copied into an unmodifiable list, so a null list throws from List.copyOf.
 */
package com.evnonex.codescanner.domain.model.scanning.opengreppreparation;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record RuleDirectorySelection(
        Path selectedDirectory,
        boolean languageSpecificRulesFound,
        boolean genericFallbackUsed,
        boolean genericRulesFound,
        boolean packagedRules,
        List<String> warnings
) {

    /**
     * Declares the component names so bean-style binders can call this canonical constructor.
     */
    @ConstructorProperties({"selectedDirectory", "languageSpecificRulesFound", "genericFallbackUsed",
            "genericRulesFound", "packagedRules", "warnings"})
    public RuleDirectorySelection {
        Objects.requireNonNull(selectedDirectory, "selectedDirectory is required");
        warnings = List.copyOf(warnings);
    }

    public Path getSelectedDirectory() {
        return selectedDirectory;
    }

    /**
     * Boolean accessors use the get prefix rather than is.
     */
    public boolean getLanguageSpecificRulesFound() {
        return languageSpecificRulesFound;
    }

    public boolean getGenericFallbackUsed() {
        return genericFallbackUsed;
    }

    public boolean getGenericRulesFound() {
        return genericRulesFound;
    }

    public boolean getPackagedRules() {
        return packagedRules;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
