/*
 * Represents one immutable crypto detection at a file and line: the matching rule, operation and
 * construct, FIPS operation and purpose, per-parameter evidence, risk signals, CWEs, quantum risk,
 * manual-review flags, the object involved, and optional metadata and catalog evidence. Every
 * constructor ends in one full constructor that checks required fields and stores unmodifiable
 * copies of each map and list. The shorter constructor fills defaults, and the longest adds
 * catalog evidence. Each with-method rebuilds through the longest constructor, so all untouched
 * fields, catalog evidence included, carry over. The parameters, parameterConfidence and
 * parameterResolutions methods derive plain views from the stored evidence.
 */
package com.evnonex.codescanner.domain.model.analysis.findings;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioCatalogEvidence;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CryptoFinding {
    private final String ruleId;
    private final CryptoOperation operation;
    private final CryptoConstruct cryptoConstruct;
    private final FindingKind findingKind;
    private final FipsOperation fipsOperation;
    private final FipsPurpose fipsPurpose;
    private final Map<String, ParameterEvidence> parameterEvidence;
    private final String file;
    private final int line;
    private final String codeSnippet;
    private final boolean antiPattern;
    private final List<RiskSignal> riskSignals;
    private final ConfidenceScore confidence;
    private final List<String> cwes;
    private final QuantumRisk quantumRisk;
    private final String provider;
    private final boolean manualAssessmentRequired;
    private final List<String> manualAssessmentReasons;
    private final String objectName;
    private final String objectScope;
    private final String objectType;
    private final AlgorithmMetadata algorithmMetadata;
    private final CryptoFunctionMetadata functionMetadata;
    private final FipsSourceAssessment fipsSourceAssessment;
    /**
     * This field is not final because the longest constructor assigns it only after its this(...)
     * call returns. Findings built by the other two constructors keep the EMPTY initializer.
     */
    private AlleRioCatalogEvidence catalogEvidence = AlleRioCatalogEvidence.EMPTY;

    /**
     * Shorter form whose parameter names are published through java.beans ConstructorProperties.
     * It sets cryptoConstruct to NONE and both FIPS fields to UNKNOWN, and it derives findingKind
     * from the operation.
     */
    @ConstructorProperties({
            "ruleId",
            "operation",
            "parameterEvidence",
            "file",
            "line",
            "codeSnippet",
            "antiPattern",
            "riskSignals",
            "confidence",
            "cwes",
            "quantumRisk",
            "provider",
            "manualAssessmentRequired",
            "manualAssessmentReasons",
            "objectName",
            "objectScope",
            "objectType",
            "algorithmMetadata",
            "functionMetadata",
            "fipsSourceAssessment"
    })
    public CryptoFinding(
            String ruleId,
            CryptoOperation operation,
            Map<String, ParameterEvidence> parameterEvidence,
            String file,
            int line,
            String codeSnippet,
            boolean antiPattern,
            List<RiskSignal> riskSignals,
            ConfidenceScore confidence,
            List<String> cwes,
            QuantumRisk quantumRisk,
            String provider,
            boolean manualAssessmentRequired,
            List<String> manualAssessmentReasons,
            String objectName,
            String objectScope,
            String objectType,
            AlgorithmMetadata algorithmMetadata,
            CryptoFunctionMetadata functionMetadata,
            FipsSourceAssessment fipsSourceAssessment
    ) {
        // Example: operation UNKNOWN gives findingKind UNKNOWN, and any other operation gives
        // CRYPTO_OPERATION. A null operation picks CRYPTO_OPERATION in the ternary but is then
        // rejected by the delegate's null check, so it still fails.
        this(
                ruleId,
                operation,
                CryptoConstruct.NONE,
                operation == CryptoOperation.UNKNOWN ? FindingKind.UNKNOWN : FindingKind.CRYPTO_OPERATION,
                FipsOperation.UNKNOWN,
                FipsPurpose.UNKNOWN,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment
        );
    }

    /**
     * Full form that every other path ends in. It validates and stores every field except
     * catalogEvidence, which keeps its EMPTY initializer when this form is called directly.
     */
    @ConstructorProperties({
            "ruleId",
            "operation",
            "cryptoConstruct",
            "findingKind",
            "fipsOperation",
            "fipsPurpose",
            "parameterEvidence",
            "file",
            "line",
            "codeSnippet",
            "antiPattern",
            "riskSignals",
            "confidence",
            "cwes",
            "quantumRisk",
            "provider",
            "manualAssessmentRequired",
            "manualAssessmentReasons",
            "objectName",
            "objectScope",
            "objectType",
            "algorithmMetadata",
            "functionMetadata",
            "fipsSourceAssessment"
    })
    public CryptoFinding(
            String ruleId,
            CryptoOperation operation,
            CryptoConstruct cryptoConstruct,
            FindingKind findingKind,
            FipsOperation fipsOperation,
            FipsPurpose fipsPurpose,
            Map<String, ParameterEvidence> parameterEvidence,
            String file,
            int line,
            String codeSnippet,
            boolean antiPattern,
            List<RiskSignal> riskSignals,
            ConfidenceScore confidence,
            List<String> cwes,
            QuantumRisk quantumRisk,
            String provider,
            boolean manualAssessmentRequired,
            List<String> manualAssessmentReasons,
            String objectName,
            String objectScope,
            String objectType,
            AlgorithmMetadata algorithmMetadata,
            CryptoFunctionMetadata functionMetadata,
            FipsSourceAssessment fipsSourceAssessment
    ) {
        // Required fields fail fast with a NullPointerException naming the field. codeSnippet, the
        // three object fields and the three metadata fields are not checked and may be null, so
        // their readers must allow for that.
        Objects.requireNonNull(ruleId, "ruleId is required");
        Objects.requireNonNull(operation, "operation is required");
        Objects.requireNonNull(cryptoConstruct, "cryptoConstruct is required");
        Objects.requireNonNull(findingKind, "findingKind is required");
        Objects.requireNonNull(fipsOperation, "fipsOperation is required");
        Objects.requireNonNull(fipsPurpose, "fipsPurpose is required");
        Objects.requireNonNull(parameterEvidence, "parameterEvidence is required");
        Objects.requireNonNull(file, "file is required");
        Objects.requireNonNull(riskSignals, "riskSignals are required");
        Objects.requireNonNull(confidence, "confidence is required");
        Objects.requireNonNull(cwes, "cwes are required");
        Objects.requireNonNull(quantumRisk, "quantumRisk is required");
        Objects.requireNonNull(provider, "provider is required");
        Objects.requireNonNull(manualAssessmentReasons, "manualAssessmentReasons are required");

        // Copies are taken after the null checks, so a null collection reports its own message.
        // Map.copyOf and List.copyOf also throw on null keys, values or elements. They return
        // unmodifiable results, so the getters can hand them out directly and later edits to the
        // caller's collections do not leak in.
        Map<String, ParameterEvidence> normalizedParameters = Map.copyOf(parameterEvidence);
        List<RiskSignal> normalizedRiskSignals = List.copyOf(riskSignals);
        List<String> normalizedCwes = List.copyOf(cwes);
        List<String> normalizedReasons = List.copyOf(manualAssessmentReasons);

        this.ruleId = ruleId;
        this.operation = operation;
        this.cryptoConstruct = cryptoConstruct;
        this.findingKind = findingKind;
        this.fipsOperation = fipsOperation;
        this.fipsPurpose = fipsPurpose;
        this.parameterEvidence = normalizedParameters;
        this.file = file;
        this.line = line;
        // line is stored as given with no range check, so zero or negative numbers are accepted.
        this.codeSnippet = codeSnippet;
        this.antiPattern = antiPattern;
        this.riskSignals = normalizedRiskSignals;
        this.confidence = confidence;
        this.cwes = normalizedCwes;
        this.quantumRisk = quantumRisk;
        this.provider = provider;
        this.manualAssessmentRequired = manualAssessmentRequired;
        this.manualAssessmentReasons = normalizedReasons;
        this.objectName = objectName;
        this.objectScope = objectScope;
        this.objectType = objectType;
        this.algorithmMetadata = algorithmMetadata;
        this.functionMetadata = functionMetadata;
        this.fipsSourceAssessment = fipsSourceAssessment;
    }

    /**
     * Longest form, used by every with-method. It runs the full constructor first, during which
     * the field initializer sets catalogEvidence to EMPTY, and then overwrites it with the given
     * value.
     */
    public CryptoFinding(
            String ruleId,
            CryptoOperation operation,
            CryptoConstruct cryptoConstruct,
            FindingKind findingKind,
            FipsOperation fipsOperation,
            FipsPurpose fipsPurpose,
            Map<String, ParameterEvidence> parameterEvidence,
            String file,
            int line,
            String codeSnippet,
            boolean antiPattern,
            List<RiskSignal> riskSignals,
            ConfidenceScore confidence,
            List<String> cwes,
            QuantumRisk quantumRisk,
            String provider,
            boolean manualAssessmentRequired,
            List<String> manualAssessmentReasons,
            String objectName,
            String objectScope,
            String objectType,
            AlgorithmMetadata algorithmMetadata,
            CryptoFunctionMetadata functionMetadata,
            FipsSourceAssessment fipsSourceAssessment,
            AlleRioCatalogEvidence catalogEvidence
    ) {
        this(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment
        );
        // This must come after the delegation, because Java allows the this(...) call only as the
        // first statement. Null is rejected here, so withCatalogEvidence(null) throws.
        this.catalogEvidence = Objects.requireNonNull(catalogEvidence, "catalogEvidence is required");
    }

    /**
     * Builds a name-to-value map of usable parameters only. The result is an unmodifiable copy
     * with no guaranteed iteration order, since neither the stored map nor Map.copyOf keeps
     * insertion order. Example: keySize resolved to 2048 with an origin other than RULE_METADATA
     * is kept; the same key with origin RULE_METADATA is dropped; any entry whose resolution is
     * not RESOLVED is dropped.
     */
    public Map<String, String> parameters() {
        Map<String, String> projected = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterEvidence> entry : parameterEvidence.entrySet()) {
            ParameterEvidence evidence = entry.getValue();
            // Only resolved values that did not originate from rule metadata.
            if (evidence.resolution() == ParameterResolution.RESOLVED
                    && evidence.origin() != ParameterOrigin.RULE_METADATA) {
                // A kept entry must have a non-null value, because the Map.copyOf below throws on
                // null values.
                projected.put(entry.getKey(), evidence.value());
            }
        }
        return Map.copyOf(projected);
    }

    /**
     * Unlike parameters(), this includes every entry whatever its resolution or origin, so its key
     * set can be larger. Each confidence must be non-null for Map.copyOf.
     */
    public Map<String, ConfidenceScore> parameterConfidence() {
        Map<String, ConfidenceScore> projected = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterEvidence> entry : parameterEvidence.entrySet()) {
            projected.put(entry.getKey(), entry.getValue().confidence());
        }
        return Map.copyOf(projected);
    }

    /**
     * Has the same unfiltered key set as parameterConfidence and maps each name to its resolution,
     * which shows why parameters() left an entry out.
     */
    public Map<String, ParameterResolution> parameterResolutions() {
        Map<String, ParameterResolution> projected = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterEvidence> entry : parameterEvidence.entrySet()) {
            projected.put(entry.getKey(), entry.getValue().resolution());
        }
        return Map.copyOf(projected);
    }

    /**
     * Returns a copy with only the function metadata replaced, passing catalogEvidence along so
     * the copy keeps it. Null is accepted because the full constructor does not check this field.
     */
    public CryptoFinding withFunctionMetadata(CryptoFunctionMetadata functionMetadata) {
        return new CryptoFinding(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment,
                catalogEvidence
        );
    }

    /**
     * Follows the same copy pattern for the FIPS source assessment, which may also be null.
     */
    public CryptoFinding withFipsSourceAssessment(FipsSourceAssessment fipsSourceAssessment) {
        return new CryptoFinding(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment,
                catalogEvidence
        );
    }

    /**
     * Replaces parameter evidence and risk signals in one copy. Both must be non-null and are
     * copied again, and the new finding's derived parameter views follow the new evidence.
     */
    public CryptoFinding withParameterEvidenceAndRiskSignals(
            Map<String, ParameterEvidence> parameterEvidence,
            List<RiskSignal> riskSignals
    ) {
        return new CryptoFinding(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment,
                catalogEvidence
        );
    }

    public String ruleId() {
        return ruleId;
    }

    public CryptoOperation operation() {
        return operation;
    }

    /**
     * Returns a copy with new algorithm metadata; null is accepted and every other field, catalog
     * evidence included, carries over.
     */
    public CryptoFinding withAlgorithmMetadata(AlgorithmMetadata algorithmMetadata) {
        return new CryptoFinding(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment,
                catalogEvidence
        );
    }

    /**
     * Returns a copy with new catalog evidence. Null is rejected by the longest constructor, so
     * pass EMPTY to clear it.
     */
    public CryptoFinding withCatalogEvidence(AlleRioCatalogEvidence catalogEvidence) {
        return new CryptoFinding(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment,
                catalogEvidence
        );
    }

    /**
     * Replaces the quantum risk, the manual-review flag and the reasons in one copy. quantumRisk
     * and the reasons list must be non-null, and the flag and list are not checked against each
     * other, so a true flag may come with an empty list.
     */
    public CryptoFinding withQuantumAssessment(QuantumRisk quantumRisk, boolean manualAssessmentRequired, List<String> manualAssessmentReasons) {
        return new CryptoFinding(
                ruleId,
                operation,
                cryptoConstruct,
                findingKind,
                fipsOperation,
                fipsPurpose,
                parameterEvidence,
                file,
                line,
                codeSnippet,
                antiPattern,
                riskSignals,
                confidence,
                cwes,
                quantumRisk,
                provider,
                manualAssessmentRequired,
                manualAssessmentReasons,
                objectName,
                objectScope,
                objectType,
                algorithmMetadata,
                functionMetadata,
                fipsSourceAssessment,
                catalogEvidence
        );
    }

    public CryptoConstruct cryptoConstruct() {
        return cryptoConstruct;
    }

    public FindingKind findingKind() {
        return findingKind;
    }

    public FipsOperation fipsOperation() {
        return fipsOperation;
    }

    public FipsPurpose fipsPurpose() {
        return fipsPurpose;
    }

    /**
     * Returns the stored unmodifiable map with every entry. Use parameters() for only resolved
     * values not taken from rule metadata.
     */
    public Map<String, ParameterEvidence> parameterEvidence() {
        return parameterEvidence;
    }

    public String file() {
        return file;
    }

    public int line() {
        return line;
    }

    public String codeSnippet() {
        return codeSnippet;
    }

    public boolean antiPattern() {
        return antiPattern;
    }

    public List<RiskSignal> riskSignals() {
        return riskSignals;
    }

    public ConfidenceScore confidence() {
        return confidence;
    }

    public List<String> cwes() {
        return cwes;
    }

    public QuantumRisk quantumRisk() {
        return quantumRisk;
    }

    public String provider() {
        return provider;
    }

    public boolean manualAssessmentRequired() {
        return manualAssessmentRequired;
    }

    public List<String> manualAssessmentReasons() {
        return manualAssessmentReasons;
    }

    /**
     * May be null, as may objectScope and objectType, since none of the three is checked at
     * construction.
     */
    public String objectName() {
        return objectName;
    }

    public String objectScope() {
        return objectScope;
    }

    public String objectType() {
        return objectType;
    }

    /**
     * May be null; the same holds for functionMetadata and fipsSourceAssessment.
     */
    public AlgorithmMetadata algorithmMetadata() {
        return algorithmMetadata;
    }

    public CryptoFunctionMetadata functionMetadata() {
        return functionMetadata;
    }

    public FipsSourceAssessment fipsSourceAssessment() {
        return fipsSourceAssessment;
    }

    /**
     * Returns EMPTY for findings built without catalog evidence, and otherwise the value given to
     * the longest constructor or to withCatalogEvidence.
     */
    public AlleRioCatalogEvidence catalogEvidence() {
        return catalogEvidence;
    }
}
