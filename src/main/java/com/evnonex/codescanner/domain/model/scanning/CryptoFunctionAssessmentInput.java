/*
 * Carries two lists of CryptoFinding, the crypto functions and the canonical findings, as one
 * immutable input value whose contents are set only at construction.
 */
package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;
import java.util.Objects;

@SuppressWarnings({"ClassCanBeRecord", "RedundantSuppression"})
public final class CryptoFunctionAssessmentInput {

    private final List<CryptoFinding> cryptoFunctions;
    private final List<CryptoFinding> canonicalFindings;

    // Both lists are required; a null list or a null element throws NullPointerException, and each
    // field holds an unmodifiable list.
    public CryptoFunctionAssessmentInput(List<CryptoFinding> cryptoFunctions, List<CryptoFinding> canonicalFindings) {
        this.cryptoFunctions = List.copyOf(Objects.requireNonNull(cryptoFunctions));
        this.canonicalFindings = List.copyOf(Objects.requireNonNull(canonicalFindings));
    }

    public List<CryptoFinding> cryptoFunctions() {
        return cryptoFunctions;
    }

    public List<CryptoFinding> canonicalFindings() {
        return canonicalFindings;
    }
}
