package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.Objects;
import java.util.Optional;

/**
 * One reviewable operation in a source context.
 */
public final class ContextOperationEvidence {

    /**
     * A null construction is allowed and means no constructing finding was traced. Use and
     * operation are required.
     */
    private final CryptoFinding construction;
    private final CryptoFinding use;
    private final CryptoOperation operation;

    public ContextOperationEvidence(CryptoFinding construction, CryptoFinding use, CryptoOperation operation) {
        this.construction = construction;
        this.use = Objects.requireNonNull(use);
        this.operation = Objects.requireNonNull(operation);
    }

    /** Finding that constructed the underlying value, if any. */
    public Optional<CryptoFinding> construction() {
        return Optional.ofNullable(construction);
    }

    /** Finding where the underlying value is used for this operation. */
    public CryptoFinding use() {
        return use;
    }

    public CryptoOperation operation() {
        return operation;
    }

    /** The use finding, copied with this operation when its own operation differs. */
    public CryptoFinding classifiedFinding() {
        // Reuses the same instance when the operations already match, to avoid a needless copy.
        if (use.operation() == operation) {
            return use;
        }
        // Rebuilds the finding with every field of use, replacing only the operation. If
        // CryptoFinding gains a field, it must be added here or it will be lost.
        return new CryptoFinding(use.ruleId(), operation, use.cryptoConstruct(), use.findingKind(), use.fipsOperation(),
                use.fipsPurpose(), use.parameterEvidence(), use.file(), use.line(), use.codeSnippet(),
                use.antiPattern(), use.riskSignals(), use.confidence(), use.cwes(), use.quantumRisk(), use.provider(),
                use.manualAssessmentRequired(), use.manualAssessmentReasons(), use.objectName(), use.objectScope(),
                use.objectType(), use.algorithmMetadata(), use.functionMetadata(), use.fipsSourceAssessment(),
                use.catalogEvidence());
    }
}
