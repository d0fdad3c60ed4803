package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import java.util.Objects;

/**
 * A registry property of an algorithm family; the value stays raw text and valueType names how to
 * read it.
 */
public record AlgorithmRegistryProperty(String name, String value, String valueType) {

    public AlgorithmRegistryProperty {
        name = Objects.requireNonNull(name, "name is required");
        value = value == null ? "" : value;
        valueType = valueType == null ? "" : valueType;
    }
}
