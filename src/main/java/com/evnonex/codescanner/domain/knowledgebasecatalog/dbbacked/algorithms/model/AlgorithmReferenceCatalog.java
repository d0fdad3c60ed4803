package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.quantum.model.AlgorithmQuantumRule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Read-only algorithm reference data: algorithms by lookup key, alias codes to lookup keys,
 * quantum rules by lookup key and families by upper-cased family code. All maps keep the order
 * they were given in and, like the rule lists, are unmodifiable copies.
 */
public final class AlgorithmReferenceCatalog {
    private final Map<String, AlgorithmMetadata> algorithms;
    private final Map<String, String> aliases;
    private final Map<String, List<AlgorithmQuantumRule>> quantumRules;
    private final Map<String, AlgorithmFamilyMetadata> families;

    public AlgorithmReferenceCatalog(
            Map<String, AlgorithmMetadata> algorithms,
            Map<String, String> aliases,
            Map<String, List<AlgorithmQuantumRule>> quantumRules,
            Map<String, AlgorithmFamilyMetadata> families
    ) {
        this.algorithms = orderedCopy(Objects.requireNonNull(algorithms, "algorithms are required"));
        this.aliases = orderedCopy(Objects.requireNonNull(aliases, "aliases are required"));
        Map<String, List<AlgorithmQuantumRule>> rules = new LinkedHashMap<>();
        for (Map.Entry<String, List<AlgorithmQuantumRule>> entry
                : Objects.requireNonNull(quantumRules, "quantumRules are required").entrySet()) {
            rules.put(Objects.requireNonNull(entry.getKey()), List.copyOf(entry.getValue()));
        }
        this.quantumRules = Collections.unmodifiableMap(rules);
        this.families = orderedCopy(Objects.requireNonNull(families, "families are required"));
    }

    /**
     * Builds a catalog with algorithms only; aliases, quantum rules and families stay empty.
     */
    public static AlgorithmReferenceCatalog of(Map<String, AlgorithmMetadata> algorithms) {
        return new AlgorithmReferenceCatalog(algorithms, Map.of(), Map.of(), Map.of());
    }

    public Map<String, AlgorithmMetadata> algorithms() {
        return algorithms;
    }

    public Map<String, String> aliases() {
        return aliases;
    }

    /**
     * Rules for one lookup key in priority order; unknown and null keys give an empty list, never
     * null.
     */
    public List<AlgorithmQuantumRule> quantumRules(String algorithmLookupKey) {
        return quantumRules.getOrDefault(algorithmLookupKey, List.of());
    }

    public Map<String, AlgorithmFamilyMetadata> families() {
        return families;
    }

    /**
     * Copies into an insertion-ordered map, which unlike Map.copyOf keeps the catalog order;
     * null keys or values throw.
     */
    private static <V> Map<String, V> orderedCopy(Map<String, V> values) {
        Map<String, V> copy = new LinkedHashMap<>();
        for (Map.Entry<String, V> entry : values.entrySet()) {
            copy.put(Objects.requireNonNull(entry.getKey()), Objects.requireNonNull(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }
}
