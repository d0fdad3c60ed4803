/*
 * Immutable snapshot linking one AlleRio rule, identified by rule id and ruleset path, to a crypto
 * function's metadata, plus optional signature, algorithm and quantum-risk hints and its
 * metavariable capture bindings. The rule id, ruleset path, function metadata, binding status and
 * capture list are required. The optional text fields are normalised, so their accessors never
 * return null, and active() derives the binding's state from the status text.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;

import java.util.List;
import java.util.Objects;

/** Snapshot of one AlleRio rule bound to a crypto function. */
public final class AlleRioRuleBinding {
    private final String ruleId;
    private final String rulesetPath;
    private final CryptoFunctionMetadata functionMetadata;
    private final String catalogSignatureKey;
    private final String displaySignature;
    /**
     * Arity is the only optional field left nullable; it is not normalised like the text hints.
     */
    private final Integer arity;
    private final String algorithmHint;
    private final String quantumRiskHint;
    private final String quantumRiskRationale;
    private final String quantumRiskSource;
    private final String bindingStatus;
    private final List<AlleRioRuleCaptureBinding> captureBindings;

    public AlleRioRuleBinding(String ruleId,
                               String rulesetPath,
                               CryptoFunctionMetadata functionMetadata,
                               String catalogSignatureKey,
                               String displaySignature,
                               Integer arity,
                               String algorithmHint,
                               String quantumRiskHint,
                               String quantumRiskRationale,
                               String quantumRiskSource,
                               String bindingStatus,
                               List<AlleRioRuleCaptureBinding> captureBindings) {
        this.ruleId = Objects.requireNonNull(ruleId, "ruleId is required");
        this.rulesetPath = Objects.requireNonNull(rulesetPath, "rulesetPath is required");
        this.functionMetadata = Objects.requireNonNull(functionMetadata, "functionMetadata is required");
        // The optional text fields go through value(), so a null becomes an empty string and other
        // text loses leading and trailing whitespace.
        this.catalogSignatureKey = value(catalogSignatureKey);
        this.displaySignature = value(displaySignature);
        this.arity = arity;
        this.algorithmHint = value(algorithmHint);
        this.quantumRiskHint = value(quantumRiskHint);
        this.quantumRiskRationale = value(quantumRiskRationale);
        this.quantumRiskSource = value(quantumRiskSource);
        // Unlike the hints, the status is required and is not trimmed, which matters for the exact
        // comparison in active().
        this.bindingStatus = Objects.requireNonNull(bindingStatus, "bindingStatus is required");
        // List.copyOf rejects null elements and yields an unmodifiable list, so captureBindings()
        // can hand it out directly.
        this.captureBindings = List.copyOf(Objects.requireNonNull(captureBindings));
    }

    public String ruleId() { return ruleId; }
    public String rulesetPath() { return rulesetPath; }
    public CryptoFunctionMetadata functionMetadata() { return functionMetadata; }
    public String catalogSignatureKey() { return catalogSignatureKey; }
    public String displaySignature() { return displaySignature; }
    public Integer arity() { return arity; }
    public String algorithmHint() { return algorithmHint; }
    public String quantumRiskHint() { return quantumRiskHint; }
    public String quantumRiskRationale() { return quantumRiskRationale; }
    public String quantumRiskSource() { return quantumRiskSource; }
    public String bindingStatus() { return bindingStatus; }
    public List<AlleRioRuleCaptureBinding> captureBindings() { return captureBindings; }
    /**
     * This is an exact, case-sensitive match on the untrimmed status: "ACTIVE" gives true, while
     * "active" or " ACTIVE" gives false.
     */
    public boolean active() { return "ACTIVE".equals(bindingStatus); }

    /**
     * Returns an empty string for null and the trimmed text otherwise.
     */
    private String value(String raw) {
        return raw == null ? "" : raw.trim();
    }
}
