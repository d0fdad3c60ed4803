package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.List;
import java.util.Objects;

/**
 * How far FIPS source checks cover one language, with its validated providers and runtime
 * requirement.
 */
public record FipsLanguagePolicy(
        String language,
        String supportLevel,
        List<String> validatedProviders,
        String runtimeRequirement) {

    public FipsLanguagePolicy {
        language = Objects.requireNonNull(language, "language is required");
        // A missing support level reads as "", which no coverage check accepts.
        supportLevel = supportLevel == null ? "" : supportLevel;
        validatedProviders = List.copyOf(Objects.requireNonNull(validatedProviders, "validatedProviders are required"));
        runtimeRequirement = runtimeRequirement == null ? "" : runtimeRequirement;
    }
}
