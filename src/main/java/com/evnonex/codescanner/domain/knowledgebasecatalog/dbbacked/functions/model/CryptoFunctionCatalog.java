/*
 * Read-only in-memory index of catalog functions keyed by API key, with parameter definitions and
 * defaults also keyed by API key and a second set of defaults keyed by signature key. The
 * constructor copies every map and every inner list, so later changes to the caller's collections
 * are not seen. The of factory builds a catalog from functions alone, fails on a duplicate key,
 * and leaves the three parameter maps empty. Lookups give null or an empty list for an absent key.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.CryptoFunctionParameterDefault;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.CryptoFunctionParameterDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CryptoFunctionCatalog {
    private final Map<String, CryptoFunctionMetadata> functionsByApiKey;
    private final Map<String, List<CryptoFunctionParameterDefinition>> definitionsByApiKey;
    private final Map<String, List<CryptoFunctionParameterDefault>> defaultsByApiKey;
    private final Map<String, List<CryptoFunctionParameterDefault>> defaultsBySignatureKey;

    public CryptoFunctionCatalog(
            Map<String, CryptoFunctionMetadata> functionsByApiKey,
            Map<String, List<CryptoFunctionParameterDefinition>> definitionsByApiKey,
            Map<String, List<CryptoFunctionParameterDefault>> defaultsByApiKey,
            Map<String, List<CryptoFunctionParameterDefault>> defaultsBySignatureKey
    ) {
        // Map.copyOf rejects null keys and values, and its iteration order is unspecified, so the
        // insertion order from of() is not kept.
        this.functionsByApiKey = Map.copyOf(Objects.requireNonNull(functionsByApiKey));
        this.definitionsByApiKey = immutableLists(definitionsByApiKey);
        this.defaultsByApiKey = immutableLists(defaultsByApiKey);
        this.defaultsBySignatureKey = immutableLists(defaultsBySignatureKey);
    }

    public static CryptoFunctionCatalog of(List<CryptoFunctionMetadata> functions) {
        Map<String, CryptoFunctionMetadata> indexed = new LinkedHashMap<>();
        for (CryptoFunctionMetadata function : functions) {
            // put returns the earlier entry when a key repeats, so the second function sharing an
            // apiKey triggers the exception.
            if (indexed.put(function.apiKey(), function) != null) {
                throw new IllegalArgumentException("Duplicate catalog API key: " + function.apiKey());
            }
        }
        return new CryptoFunctionCatalog(indexed, Map.of(), Map.of(), Map.of());
    }

    public CryptoFunctionMetadata exact(String apiKey) {
        // Null or blank keys return null without a lookup, because the immutable map throws
        // NullPointerException on get(null).
        return apiKey == null || apiKey.isBlank() ? null : functionsByApiKey.get(apiKey);
    }

    public Map<String, CryptoFunctionMetadata> functionsByApiKey() {
        return functionsByApiKey;
    }

    public List<CryptoFunctionMetadata> functions() {
        // Builds a new list on each call; its order follows the immutable map's iteration, not the
        // input order.
        return List.copyOf(functionsByApiKey.values());
    }

    public List<CryptoFunctionParameterDefinition> definitions(String apiKey) {
        return definitionsByApiKey.getOrDefault(apiKey, List.of());
    }

    public List<CryptoFunctionParameterDefault> defaults(String apiKey) {
        return defaultsByApiKey.getOrDefault(apiKey, List.of());
    }

    public List<CryptoFunctionParameterDefault> defaultsForSignature(String signatureKey) {
        return defaultsBySignatureKey.getOrDefault(signatureKey, List.of());
    }

    /**
     * List.copyOf rejects a null inner list or null elements. The LinkedHashMap is only a staging
     * copy, and the final Map.copyOf rejects null keys.
     */
    private static <T> Map<String, List<T>> immutableLists(Map<String, List<T>> values) {
        Map<String, List<T>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<T>> entry : Objects.requireNonNull(values).entrySet()) {
            copy.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Map.copyOf(copy);
    }
}
