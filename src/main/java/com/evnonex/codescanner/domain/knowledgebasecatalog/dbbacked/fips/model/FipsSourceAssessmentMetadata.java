package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.List;
import java.util.Objects;

/**
 * The FIPS source-assessment catalog: its header, the language policies and the violation rules
 * in catalog order.
 */
public record FipsSourceAssessmentMetadata(
        String schemaVersion,
        String assessmentName,
        String standard,
        String disclaimer,
        List<FipsLanguagePolicy> languagePolicies,
        List<FipsViolationRule> violationRules) {

    public FipsSourceAssessmentMetadata {
        schemaVersion = schemaVersion == null ? "" : schemaVersion;
        // Every assessment reports these three values, so a blank one is rejected here.
        assessmentName = requireText(assessmentName, "assessmentName");
        standard = requireText(standard, "standard");
        disclaimer = requireText(disclaimer, "disclaimer");
        languagePolicies = List.copyOf(Objects.requireNonNull(languagePolicies, "languagePolicies are required"));
        violationRules = List.copyOf(Objects.requireNonNull(violationRules, "violationRules are required"));
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
