package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.scanning.CryptoFunctionAssessmentInput;

import java.util.List;
import java.util.Objects;

/**
 * Runs findings through six fixed stages in sequence; each stage takes the previous stage's list,
 * so reordering changes what later stages see.
 */
public final class AssessmentPipeline {

    private final RiskSignalMerger riskMerger;
    private final AlgorithmResolver algorithmResolver;
    private final ParameterPolicyApplier riskAssessor;
    private final FindingPipeline parameterFilter;
    private final QuantumRiskClassifier findingEnricher;
    private final FipsSourceAnnotator findingReporter;

    public AssessmentPipeline(
            RiskSignalMerger riskMerger,
            AlgorithmResolver algorithmResolver,
            ParameterPolicyApplier riskAssessor,
            FindingPipeline parameterFilter,
            QuantumRiskClassifier findingEnricher,
            FipsSourceAnnotator findingReporter) {
        this.riskMerger = Objects.requireNonNull(riskMerger);
        this.algorithmResolver = Objects.requireNonNull(algorithmResolver);
        this.riskAssessor = Objects.requireNonNull(riskAssessor);
        this.parameterFilter = Objects.requireNonNull(parameterFilter);
        this.findingEnricher = Objects.requireNonNull(findingEnricher);
        this.findingReporter = Objects.requireNonNull(findingReporter);
    }

    /**
     * Rejects a null input; the lists inside it are passed on unchecked.
     */
    public List<CryptoFinding> assess(CryptoFunctionAssessmentInput input) {
        Objects.requireNonNull(input, "input is required");
        List<CryptoFinding> merged = riskMerger.merge(input.cryptoFunctions(), input.canonicalFindings());
        // Algorithm metadata is resolved after signal merging so that the later stages that apply
        // parameter policy and classification see metadata already attached.
        List<CryptoFinding> resolved = algorithmResolver.resolveAll(merged);
        List<CryptoFinding> assessed = riskAssessor.applyParameterPolicies(resolved);
        List<CryptoFinding> filtered = parameterFilter.enrichAndProcess(assessed);
        List<CryptoFinding> enriched = findingEnricher.classifyAll(filtered);
        return findingReporter.annotateFipsSource(enriched);
    }
}
