/*
 * Runs a fixed chain of six stages over one assessment input. Each stage takes the previous
 * stage's findings list and returns a new one: signal merging, algorithm resolution, parameter
 * policies, enrichment, quantum-risk classification, then FIPS source annotation. The
 * collaborators are injected and stored, and none of them is replaced after construction.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.scanning.CryptoFunctionAssessmentInput;

import java.util.List;
import java.util.Objects;

public final class AssessmentPipeline {

    private final RiskSignalMerger riskMerger;
    private final AlgorithmResolver algorithmResolver;
    private final ParameterPolicyApplier parameterPolicyApplier;
    private final FindingPipeline findingPipeline;
    private final QuantumRiskClassifier quantumRiskClassifier;
    private final FipsSourceAnnotator fipsSourceAnnotator;

    public AssessmentPipeline(
            RiskSignalMerger riskMerger,
            AlgorithmResolver algorithmResolver,
            ParameterPolicyApplier parameterPolicyApplier,
            FindingPipeline findingPipeline,
            QuantumRiskClassifier quantumRiskClassifier,
            FipsSourceAnnotator fipsSourceAnnotator) {
        // Every collaborator is mandatory, so a missing one fails at construction rather than
        // midway through an assessment.
        this.riskMerger = Objects.requireNonNull(riskMerger);
        this.algorithmResolver = Objects.requireNonNull(algorithmResolver);
        this.parameterPolicyApplier = Objects.requireNonNull(parameterPolicyApplier);
        this.findingPipeline = Objects.requireNonNull(findingPipeline);
        this.quantumRiskClassifier = Objects.requireNonNull(quantumRiskClassifier);
        this.fipsSourceAnnotator = Objects.requireNonNull(fipsSourceAnnotator);
    }

    public List<CryptoFinding> assess(CryptoFunctionAssessmentInput input) {
        Objects.requireNonNull(input, "input is required");
        // Only the crypto functions become findings in the output. Canonical findings contribute
        // only the risk signals of anti-pattern findings at the same file and line.
        List<CryptoFinding> merged = riskMerger.merge(input.cryptoFunctions(), input.canonicalFindings());
        List<CryptoFinding> resolved = algorithmResolver.resolveAll(merged);
        List<CryptoFinding> assessed = parameterPolicyApplier.applyParameterPolicies(resolved);
        List<CryptoFinding> enriched = findingPipeline.enrichAndProcess(assessed);
        List<CryptoFinding> classified = quantumRiskClassifier.classifyAll(enriched);
        // The result is exactly what the last stage returns. The input's own lists are never
        // handed back directly.
        return fipsSourceAnnotator.annotateFipsSource(classified);
    }
}
