package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import java.util.List;
import java.util.Objects;

/**
 * An algorithm family from the registry: its code, display name, primary category, the lookup key
 * of its algorithm, and its standards, name patterns and properties.
 */
public record AlgorithmFamilyMetadata(
        String familyCode,
        String displayName,
        String primaryCategory,
        String algorithmLookupKey,
        String registryUrl,
        List<AlgorithmFamilyStandard> standards,
        List<AlgorithmFamilyPattern> patterns,
        List<AlgorithmRegistryProperty> properties) {

    public AlgorithmFamilyMetadata {
        familyCode = Objects.requireNonNull(familyCode, "familyCode is required");
        algorithmLookupKey = Objects.requireNonNull(algorithmLookupKey, "algorithmLookupKey is required");
        // Descriptive columns are optional and become "" when absent.
        displayName = displayName == null ? "" : displayName;
        primaryCategory = primaryCategory == null ? "" : primaryCategory;
        registryUrl = registryUrl == null ? "" : registryUrl;
        standards = List.copyOf(Objects.requireNonNull(standards, "standards are required"));
        patterns = List.copyOf(Objects.requireNonNull(patterns, "patterns are required"));
        properties = List.copyOf(Objects.requireNonNull(properties, "properties are required"));
    }
}
