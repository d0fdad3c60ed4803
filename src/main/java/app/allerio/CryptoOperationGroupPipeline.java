package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;
import java.util.Objects;

/**
 * Runs groups through merging, algorithm resolution, risk signals, assessment, risk ranking and
 * FIPS assessment, in that fixed order. Each stage consumes the previous stage's output.
 */
public final class CryptoOperationGroupPipeline {

    private final RiskSignalMerger2 riskSignalMerger;
    private final AlgorithmResolver2 algorithmResolver;
    private final RiskSignalEnricher2 groupAssessor;
    private final CryptoOperationGroupAssessmentEnricher assessmentEnricher;
    private final GroupRiskAssessor confidenceAssigner;
    private final FipsGroupAssessor outputFilter;

    public CryptoOperationGroupPipeline(
            RiskSignalMerger2 riskSignalMerger,
            AlgorithmResolver2 algorithmResolver,
            RiskSignalEnricher2 groupAssessor,
            CryptoOperationGroupAssessmentEnricher assessmentEnricher,
            GroupRiskAssessor confidenceAssigner,
            FipsGroupAssessor outputFilter
    ) {
        this.riskSignalMerger = Objects.requireNonNull(riskSignalMerger);
        this.algorithmResolver = Objects.requireNonNull(algorithmResolver);
        this.groupAssessor = Objects.requireNonNull(groupAssessor);
        this.assessmentEnricher = Objects.requireNonNull(assessmentEnricher);
        this.confidenceAssigner = Objects.requireNonNull(confidenceAssigner);
        this.outputFilter = Objects.requireNonNull(outputFilter);
    }

    public final List<CryptoOperationGroup> runPipeline(List<CryptoOperationGroup> groups) {
        RiskSignalMerger2 riskSignalMerger = this.riskSignalMerger;
        // Merging comes first, so later stages see risk signals already combined from all
        // findings. The input is null-checked and copied, so callers' lists are never passed on.
        List<CryptoOperationGroup> merged = RiskSignalMerger2.mergeRiskSignals(List.copyOf(Objects.requireNonNull(groups)));
        List<CryptoOperationGroup> algorithmResolved = algorithmResolver.resolveAlgorithms(merged);
        List<CryptoOperationGroup> riskEnriched = groupAssessor.applyRiskSignals(algorithmResolved);
        List<CryptoOperationGroup> riskAssessed = assessmentEnricher.enrichGroups(riskEnriched);
        List<CryptoOperationGroup> ranked = confidenceAssigner.assessRisk(riskAssessed);
        return outputFilter.assessFipsGroups(ranked);
    }


}
