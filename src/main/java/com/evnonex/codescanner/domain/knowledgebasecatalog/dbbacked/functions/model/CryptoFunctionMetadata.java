/*
 * Immutable catalog entry for one function, with its API key, language, library, name, signatures
 * and grouping, plus unified operations, crypto constructs and supported languages. The short
 * constructor derives the key through CatalogApiKey.create, passes empty operation and construct
 * lists, and lists only the source language as supported. The full constructor stores any apiKey
 * as given. Every reference is required, all lists are copied, and each property has both a
 * record-style and a get-prefixed accessor. Equality and hashing cover all nine fields.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.util.List;
import java.util.Objects;

public final class CryptoFunctionMetadata {
    /**
     * CryptoFunctionCatalog.of indexes entries by this value and rejects duplicates.
     */
    private final String apiKey;
    private final String language;
    private final String library;
    private final String name;
    private final List<String> signatures;
    private final CryptoFunctionGroupingMetadata grouping;
    private final List<String> unifiedOperations;
    private final List<String> cryptoConstructs;
    private final List<String> supportedLanguages;

    /**
     * Example: ("Java", "JCA", "Cipher.getInstance", signatures, grouping) gets apiKey
     * "java:jca:Cipher.getInstance" while language stays "Java", so the field and the key segment
     * can differ in case and whitespace. supportedLanguages becomes ["Java"]. CatalogApiKey.create
     * runs first, so a null or blank language, library or name throws IllegalArgumentException,
     * not NullPointerException.
     */
    public CryptoFunctionMetadata(
            String language,
            String library,
            String name,
            List<String> signatures,
            CryptoFunctionGroupingMetadata grouping
    ) {
        this(
                CatalogApiKey.create(language, library, name),
                language,
                library,
                name,
                signatures,
                grouping,
                List.of(),
                List.of(),
                List.of(language)
        );
    }

    public CryptoFunctionMetadata(
            String apiKey,
            String language,
            String library,
            String name,
            List<String> signatures,
            CryptoFunctionGroupingMetadata grouping,
            List<String> unifiedOperations,
            List<String> cryptoConstructs,
            List<String> supportedLanguages
    ) {
        // No check is made that apiKey is normalized or agrees with language, library and name.
        this.apiKey = Objects.requireNonNull(apiKey, "apiKey is required");
        this.language = Objects.requireNonNull(language, "language is required");
        this.library = Objects.requireNonNull(library, "library is required");
        this.name = Objects.requireNonNull(name, "name is required");
        // List.copyOf throws a plain NullPointerException for a null entry, without a field name,
        // unlike the named checks above.
        this.signatures = List.copyOf(Objects.requireNonNull(signatures));
        this.grouping = Objects.requireNonNull(grouping, "grouping is required");
        this.unifiedOperations = List.copyOf(Objects.requireNonNull(unifiedOperations));
        this.cryptoConstructs = List.copyOf(Objects.requireNonNull(cryptoConstructs));
        this.supportedLanguages = List.copyOf(Objects.requireNonNull(supportedLanguages));
    }

    public String apiKey() {
        return apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String language() {
        return language;
    }

    public String getLanguage() {
        return language;
    }

    public String library() {
        return library;
    }

    public String getLibrary() {
        return library;
    }

    public String name() {
        return name;
    }

    public String getName() {
        return name;
    }

    public List<String> signatures() {
        return signatures;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    public CryptoFunctionGroupingMetadata grouping() {
        return grouping;
    }

    public CryptoFunctionGroupingMetadata getGrouping() {
        return grouping;
    }

    public List<String> unifiedOperations() {
        return unifiedOperations;
    }

    public List<String> getUnifiedOperations() {
        return unifiedOperations;
    }

    /**
     * Treats the first listed operation as the primary one and returns an empty string, not null,
     * when none are listed.
     */
    public String unifiedOperation() {
        return unifiedOperations.isEmpty() ? "" : unifiedOperations.get(0);
    }

    public String getUnifiedOperation() {
        return unifiedOperation();
    }

    public List<String> cryptoConstructs() {
        return cryptoConstructs;
    }

    public List<String> getCryptoConstructs() {
        return cryptoConstructs;
    }

    public List<String> supportedLanguages() {
        return supportedLanguages;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CryptoFunctionMetadata metadata)) {
            return false;
        }
        // Compares every field, not just apiKey, so two entries sharing a key but differing in
        // grouping or signatures are unequal.
        return apiKey.equals(metadata.apiKey)
                && language.equals(metadata.language)
                && library.equals(metadata.library)
                && name.equals(metadata.name)
                && signatures.equals(metadata.signatures)
                && grouping.equals(metadata.grouping)
                && unifiedOperations.equals(metadata.unifiedOperations)
                && cryptoConstructs.equals(metadata.cryptoConstructs)
                && supportedLanguages.equals(metadata.supportedLanguages);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, keeping the two consistent for use in
        // sets and map keys.
        return Objects.hash(
                apiKey, language, library, name, signatures, grouping,
                unifiedOperations, cryptoConstructs, supportedLanguages
        );
    }
}
