/*
 * Describes one parameter of a catalogued API by sort order, semantic name, value type and
 * description, with every String component required non-null.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.Objects;

public record CryptoFunctionParameterDefinition(
        String catalogApiKey,
        int sortOrder,
        String semanticName,
        String valueType,
        String description) {

    public CryptoFunctionParameterDefinition {
        catalogApiKey = Objects.requireNonNull(catalogApiKey);
        semanticName = Objects.requireNonNull(semanticName);
        valueType = Objects.requireNonNull(valueType);
        description = Objects.requireNonNull(description);
    }
}
