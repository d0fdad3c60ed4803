package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A FIPS source-level violation rule: the algorithm, variant, operation and purpose it applies
 * to, the evidence it needs, its effective period and source, and its conditions.
 */
public final class FipsViolationRule {
    private final String ruleCode;
    private final String title;
    private final String description;
    private final String algorithm;
    private final String variant;
    private final FipsOperation operation;
    private final FipsPurpose purpose;
    private final String violationType;
    private final String severity;
    private final String effectiveFrom;
    private final String effectiveTo;
    private final String sourceDocument;
    private final String sourceUrl;
    private final String sourceSection;
    private final String fixGuidance;
    private final FipsEvidenceLevel minimumEvidenceLevel;
    private final String status;
    private final List<FipsViolationCondition> conditions;

    /**
     * Builds a rule from catalog text. The operation, purpose and minimum evidence level must name
     * a constant of their enum (case and surrounding spaces are ignored), so a bad catalog value
     * fails here; every other null text becomes "".
     */
    public FipsViolationRule(String ruleCode,
                             String title,
                             String description,
                             String algorithm,
                             String variant,
                             String operation,
                             String purpose,
                             String violationType,
                             String severity,
                             String effectiveFrom,
                             String effectiveTo,
                             String sourceDocument,
                             String sourceUrl,
                             String sourceSection,
                             String fixGuidance,
                             String minimumEvidenceLevel,
                             String status,
                             List<FipsViolationCondition> conditions) {
        this.ruleCode = Objects.requireNonNull(ruleCode, "ruleCode is required");
        this.title = textOrEmpty(title);
        this.description = textOrEmpty(description);
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm is required");
        // A blank variant means the rule applies to every variant of the algorithm.
        this.variant = textOrEmpty(variant);
        this.operation = FipsOperation.valueOf(code(operation, "operation"));
        this.purpose = FipsPurpose.valueOf(code(purpose, "purpose"));
        this.violationType = textOrEmpty(violationType);
        this.severity = textOrEmpty(severity);
        // Blank dates leave that end of the effective period open.
        this.effectiveFrom = textOrEmpty(effectiveFrom);
        this.effectiveTo = textOrEmpty(effectiveTo);
        this.sourceDocument = textOrEmpty(sourceDocument);
        this.sourceUrl = textOrEmpty(sourceUrl);
        this.sourceSection = textOrEmpty(sourceSection);
        this.fixGuidance = textOrEmpty(fixGuidance);
        this.minimumEvidenceLevel = FipsEvidenceLevel.valueOf(code(minimumEvidenceLevel, "minimumEvidenceLevel"));
        this.status = textOrEmpty(status);
        this.conditions = List.copyOf(Objects.requireNonNull(conditions, "conditions are required"));
    }

    public String ruleCode() {
        return ruleCode;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public String algorithm() {
        return algorithm;
    }

    public String variant() {
        return variant;
    }

    public FipsOperation operation() {
        return operation;
    }

    public FipsPurpose purpose() {
        return purpose;
    }

    public String violationType() {
        return violationType;
    }

    public String severity() {
        return severity;
    }

    public String effectiveFrom() {
        return effectiveFrom;
    }

    public String effectiveTo() {
        return effectiveTo;
    }

    public String sourceDocument() {
        return sourceDocument;
    }

    public String sourceUrl() {
        return sourceUrl;
    }

    public String sourceSection() {
        return sourceSection;
    }

    public String fixGuidance() {
        return fixGuidance;
    }

    public FipsEvidenceLevel minimumEvidenceLevel() {
        return minimumEvidenceLevel;
    }

    /**
     * The catalog rule_status; only "ACTIVE" rules are applied.
     */
    public String status() {
        return status;
    }

    public List<FipsViolationCondition> conditions() {
        return conditions;
    }

    private static String textOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String code(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }
}
