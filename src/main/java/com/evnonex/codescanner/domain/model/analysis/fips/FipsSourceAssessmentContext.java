package com.evnonex.codescanner.domain.model.analysis.fips;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsEvidenceLevel;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;

import java.util.Map;
import java.util.Objects;

/**
 * Snapshot of the analyzer finding fields needed for the FIPS source review.
 */
public final class FipsSourceAssessmentContext {
    /**
     * Language, algorithm, the enums and the evidence map are mandatory. Only variant may be
     * absent.
     */
    private final String language;
    private final String algorithm;
    private final String variant;
    private final FipsOperation operation;
    private final FipsPurpose purpose;
    private final FipsEvidenceLevel evidenceLevel;
    private final Map<String, String> evidenceValues;

    /** Creates a context snapshot for matching. */
    public FipsSourceAssessmentContext(String language, String algorithm, String variant, FipsOperation operation,
            FipsPurpose purpose, FipsEvidenceLevel evidenceLevel, Map<String, String> evidenceValues) {
        this.language = Objects.requireNonNull(language, "language is required");
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm is required");
        // A missing variant is stored as "", so matching code can compare strings without a null
        // check.
        this.variant = variant == null ? "" : variant;
        this.operation = Objects.requireNonNull(operation, "operation is required");
        this.purpose = Objects.requireNonNull(purpose, "purpose is required");
        this.evidenceLevel = Objects.requireNonNull(evidenceLevel, "evidenceLevel is required");
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not seen. It also
        // rejects null keys and values.
        this.evidenceValues = Map.copyOf(Objects.requireNonNull(evidenceValues, "evidenceValues are required"));
    }

    /** Returns the source language. */
    public String language() {
        return language;
    }

    /** Returns the algorithm family. */
    public String algorithm() {
        return algorithm;
    }

    /** Returns the algorithm variant. */
    public String variant() {
        return variant;
    }

    /** Returns the cryptographic operation. */
    public FipsOperation operation() {
        return operation;
    }

    /** Returns the finding purpose. */
    public FipsPurpose purpose() {
        return purpose;
    }

    /** Returns the evidence classification. */
    public FipsEvidenceLevel evidenceLevel() {
        return evidenceLevel;
    }

    /** Returns one evidence value, or an empty string. */
    public String evidenceValue(String key) {
        // A missing key gives "", not null, so callers cannot tell an absent key from a stored
        // empty value.
        return evidenceValues.getOrDefault(key, "");
    }

    /** Returns the evidence values. */
    public Map<String, String> evidenceValues() {
        return evidenceValues;
    }
}
