/*
 * Holds one immutable row that binds a configuration source to a parameter semantic. The row is
 * qualified by language, framework, library, config file pattern and property naming convention,
 * and also carries a normalization rule, resolver code, active flag and review status.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.Objects;

public record ConfigurationSourceBindingMetadata(
        String language,
        String framework,
        String library,
        String configFilePattern,
        String propertyNamingConvention,
        String parameterSemantic,
        String normalizationRule,
        String resolverCode,
        boolean active,
        String reviewStatus) {

    /**
     * Every String component is required, so a null throws NullPointerException at construction;
     * active is a primitive boolean and needs no check.
     */
    public ConfigurationSourceBindingMetadata {
        language = Objects.requireNonNull(language);
        framework = Objects.requireNonNull(framework);
        library = Objects.requireNonNull(library);
        configFilePattern = Objects.requireNonNull(configFilePattern);
        propertyNamingConvention = Objects.requireNonNull(propertyNamingConvention);
        parameterSemantic = Objects.requireNonNull(parameterSemantic);
        normalizationRule = Objects.requireNonNull(normalizationRule);
        resolverCode = Objects.requireNonNull(resolverCode);
        reviewStatus = Objects.requireNonNull(reviewStatus);
    }
}
