/*
 * Builds catalog lookup keys of the form language:library:function from raw names. The language is
 * trimmed and lowercased, the library is turned into a lowercase hyphenated slug, and the function
 * name is only trimmed, so its case is kept.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.util.Locale;

public final class CatalogApiKey {
    private CatalogApiKey() {
    }

    public static String create(String language, String library, String exactFunctionName) {
        String sourceLanguage = required(language, "language").trim().toLowerCase(Locale.ROOT);
        String libraryKey = normalizeLibrary(library);
        String sourceFunction = required(exactFunctionName, "exactFunctionName").trim();
        if (libraryKey.isBlank()) {
            throw new IllegalArgumentException("library normalizes to an empty catalog key segment");
        }
        // Example: create(" Java ", "C++ Std.Lib", "Cipher.getInstance") yields
        // "java:cplusplus-std-lib:Cipher.getInstance".
        return sourceLanguage + ":" + libraryKey + ":" + sourceFunction;
    }

    /**
     * The + to plus step runs before the punctuation pass, which would otherwise turn + into a
     * hyphen that then gets stripped, making "C++" and "C" both normalize to "c".
     */
    public static String normalizeLibrary(String library) {
        // Runs of whitespace and punctuation become single hyphens; leading and trailing hyphens are dropped
        return required(library, "library")
                .trim()
                .toLowerCase(Locale.ROOT)
                .replace("+", "plus")
                .replaceAll("[\\s./_\\p{Punct}]+", "-")
                .replaceAll("^-+|-+$", "");
    }

    /**
     * Rejects null and whitespace-only input but returns the value untrimmed; callers trim it
     * themselves.
     */
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
