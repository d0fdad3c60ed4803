/*
 * Applies a rule binding to a crypto finding and returns a new finding. The binding supplies the
 * function metadata, the catalog evidence, and the operation and construct; every other field is
 * copied from the finding. The operation and the construct each come from the first text in the
 * binding's metadata that maps to a recognised value, and otherwise fall back to the finding's own
 * value. applyRuleBinding is static and reads neither instance field; the constructor only
 * requires a non-null catalog.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioCatalogEvidence;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.Objects;

public final class CryptoFunctionCandidateBuildService {

    public final AlleRioRuleBindingCatalog catalog;
    public final RuleIdResolver ruleIdResolver = new RuleIdResolver();

    public CryptoFunctionCandidateBuildService(
            AlleRioRuleBindingCatalog alleRioRuleBindingCatalog
    ) {
        this.catalog = Objects.requireNonNull(alleRioRuleBindingCatalog, "alleRioRuleBindingCatalog is required");
    }

    public static CryptoFinding applyRuleBinding(
            CryptoFinding finding,
            AlleRioRuleBinding binding
    ) {
        CryptoFunctionMetadata metadata = binding.functionMetadata();
        // The binding's rule id, api key, signature, arity and quantum-risk hints are written into
        // the finding's catalog evidence, while the new finding below keeps the finding's own
        // ruleId.
        AlleRioCatalogEvidence updatedEvidence = finding.catalogEvidence().withRuleBinding(
                binding.ruleId(),
                metadata.apiKey(),
                binding.catalogSignatureKey(),
                binding.displaySignature(),
                binding.arity(),
                binding.algorithmHint(),
                binding.quantumRiskHint(),
                binding.quantumRiskRationale(),
                binding.quantumRiskSource()
        );
        // Rebuilds the finding in the record's constructor order; only the operation, construct,
        // function metadata and catalog evidence differ from the input.
        return new CryptoFinding(
                finding.ruleId(),
                resolveOperation(metadata, finding),
                resolveConstruct(metadata, finding),
                finding.findingKind(),
                finding.fipsOperation(),
                finding.fipsPurpose(),
                finding.parameterEvidence(),
                finding.file(),
                finding.line(),
                finding.codeSnippet(),
                finding.antiPattern(),
                finding.riskSignals(),
                finding.confidence(),
                finding.cwes(),
                finding.quantumRisk(),
                finding.provider(),
                finding.manualAssessmentRequired(),
                finding.manualAssessmentReasons(),
                finding.objectName(),
                finding.objectScope(),
                finding.objectType(),
                finding.algorithmMetadata(),
                metadata,
                finding.fipsSourceAssessment(),
                updatedEvidence
        );
    }

    /**
     * Walks unifiedOperations in order and returns the first one that fromText maps to anything
     * but UNKNOWN. For example, if the first text maps to UNKNOWN and the second to a known
     * operation, the second wins. An empty list keeps the finding's own operation.
     */
    private static CryptoOperation resolveOperation(
            CryptoFunctionMetadata metadata,
            CryptoFinding finding
    ) {
        for (String operationText : metadata.unifiedOperations()) {
            CryptoOperation operation = CryptoOperation.fromText(operationText);
            if (operation != CryptoOperation.UNKNOWN) {
                return operation;
            }
        }
        return finding.operation();
    }

    /**
     * Uses the same first-match rule as resolveOperation, but NONE is skipped as well, so a
     * metadata entry meaning no construct never overrides the finding's construct.
     */
    private static CryptoConstruct resolveConstruct(
            CryptoFunctionMetadata metadata,
            CryptoFinding finding
    ) {
        for (String constructText : metadata.cryptoConstructs()) {
            CryptoConstruct construct = CryptoConstruct.fromText(constructText);
            if (construct != CryptoConstruct.NONE && construct != CryptoConstruct.UNKNOWN) {
                return construct;
            }
        }
        return finding.cryptoConstruct();
    }

}
