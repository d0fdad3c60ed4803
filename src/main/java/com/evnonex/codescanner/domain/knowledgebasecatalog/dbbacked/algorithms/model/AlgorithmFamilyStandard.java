package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import java.util.Objects;

/**
 * A standard that defines an algorithm family, with an optional link.
 */
public record AlgorithmFamilyStandard(String name, String url) {

    public AlgorithmFamilyStandard {
        name = Objects.requireNonNull(name, "name is required");
        url = url == null ? "" : url;
    }
}
