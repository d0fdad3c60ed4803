/*
 * Bundles four kinds of parameter-evidence metadata into one immutable catalog and answers whether
 * a resolver is active for a language and parameter semantic. The constructor copies each list and
 * indexes resolvers by a trimmed, lower-cased code. supportsActiveParameter looks the resolver up
 * in that index, checks its active flag and language, then defers to
 * ParameterEvidenceResolverMetadata.supportsParameter for the semantic check.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ParameterEvidenceResolverCatalog {

    private final List<ParameterEvidenceResolverMetadata> resolvers;
    private final List<ParameterEvidencePatternMetadata> patterns;
    private final List<ConfigurationSourceBindingMetadata> configurationBindings;
    private final List<ExternalRuntimeBoundaryMetadata> externalRuntimeBoundaries;
    private final Map<String, ParameterEvidenceResolverMetadata> resolversByCode;

    public ParameterEvidenceResolverCatalog(
            List<ParameterEvidenceResolverMetadata> resolvers,
            List<ParameterEvidencePatternMetadata> patterns,
            List<ConfigurationSourceBindingMetadata> configurationBindings,
            List<ExternalRuntimeBoundaryMetadata> externalRuntimeBoundaries) {
        // List.copyOf detaches the catalog from the caller's lists and rejects null elements.
        this.resolvers = List.copyOf(Objects.requireNonNull(resolvers));
        this.patterns = List.copyOf(Objects.requireNonNull(patterns));
        this.configurationBindings = List.copyOf(Objects.requireNonNull(configurationBindings));
        this.externalRuntimeBoundaries = List.copyOf(Objects.requireNonNull(externalRuntimeBoundaries));
        // Codes that collide after normalization, such as "ABC" and " abc ", make
        // toUnmodifiableMap throw IllegalStateException, so resolver codes must be unique ignoring
        // case and surrounding spaces.
        this.resolversByCode = this.resolvers.stream().collect(Collectors.toUnmodifiableMap(
                metadata -> normalizeCode(metadata.resolverCode()),
                metadata -> metadata));
    }

    public static ParameterEvidenceResolverCatalog empty() {
        return new ParameterEvidenceResolverCatalog(List.of(), List.of(), List.of(), List.of());
    }

    public List<ParameterEvidenceResolverMetadata> resolvers() {
        return resolvers;
    }

    public List<ParameterEvidencePatternMetadata> patterns() {
        return patterns;
    }

    public List<ConfigurationSourceBindingMetadata> configurationBindings() {
        return configurationBindings;
    }

    public List<ExternalRuntimeBoundaryMetadata> externalRuntimeBoundaries() {
        return externalRuntimeBoundaries;
    }

    public boolean supportsActiveParameter(String resolverCode, String language, String parameterSemantic) {
        // A null or unknown code finds no resolver and gives false. Language is compared only
        // after trimming and lower-casing, so "Java " matches "java" but "java-8" does not match
        // "java8".
        ParameterEvidenceResolverMetadata resolver = resolversByCode.get(normalizeCode(resolverCode));
        return resolver != null
                && resolver.active()
                && normalizeCode(language).equals(normalizeCode(resolver.language()))
                && resolver.supportsParameter(parameterSemantic);
    }

    private static String normalizeCode(String code) {
        return code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
    }
}
