/*
 * Records which supported language was settled on, three flags stored exactly as given with no
 * check between them, and the warnings gathered while resolving. The language must be non-null,
 * and warnings become an unmodifiable copy; a null warnings list throws from List.copyOf.
 */
package com.evnonex.codescanner.domain.model.scanning.opengreppreparation;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

public record LanguageResolution(
        SupportedLanguage language,
        boolean explicit,
        boolean detected,
        boolean defaulted,
        List<String> warnings
) {

    @ConstructorProperties({"language", "explicit", "detected", "defaulted", "warnings"})
    public LanguageResolution {
        Objects.requireNonNull(language, "language is required");
        warnings = List.copyOf(warnings);
    }

    public SupportedLanguage getLanguage() {
        return language;
    }

    /**
     * Boolean accessors use the get prefix rather than is.
     */
    public boolean getExplicit() {
        return explicit;
    }

    public boolean getDetected() {
        return detected;
    }

    public boolean getDefaulted() {
        return defaulted;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
