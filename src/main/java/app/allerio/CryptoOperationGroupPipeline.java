/*
 * Runs crypto operation groups through six fixed stages in order: merge finding risk signals into
 * each group, resolve the group algorithm, apply risk signals, rebuild assessment reasons and
 * CWEs, assess risk, then assess FIPS. Each stage receives the previous stage's list. Reasons
 * added by the algorithm resolver therefore reach the assessment enricher, which may keep or
 * filter them. Every collaborator is required at construction.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;
import java.util.Objects;

public final class CryptoOperationGroupPipeline {

    private final GroupRiskSignalMerger riskSignalMerger;
    private final GroupAlgorithmResolver algorithmResolver;
    private final GroupRiskSignalEnricher riskSignalEnricher;
    private final CryptoOperationGroupAssessmentEnricher assessmentEnricher;
    private final GroupRiskAssessor riskAssessor;
    private final FipsGroupAssessor fipsAssessor;

    public CryptoOperationGroupPipeline(
            GroupRiskSignalMerger riskSignalMerger,
            GroupAlgorithmResolver algorithmResolver,
            GroupRiskSignalEnricher riskSignalEnricher,
            CryptoOperationGroupAssessmentEnricher assessmentEnricher,
            GroupRiskAssessor riskAssessor,
            FipsGroupAssessor fipsAssessor
    ) {
        this.riskSignalMerger = Objects.requireNonNull(riskSignalMerger);
        this.algorithmResolver = Objects.requireNonNull(algorithmResolver);
        this.riskSignalEnricher = Objects.requireNonNull(riskSignalEnricher);
        this.assessmentEnricher = Objects.requireNonNull(assessmentEnricher);
        this.riskAssessor = Objects.requireNonNull(riskAssessor);
        this.fipsAssessor = Objects.requireNonNull(fipsAssessor);
    }

    public final List<CryptoOperationGroup> runPipeline(List<CryptoOperationGroup> groups) {
        // List.copyOf rejects a null list or null elements before any stage runs and gives the
        // stages a snapshot the caller can no longer change.
        List<CryptoOperationGroup> merged = GroupRiskSignalMerger.mergeRiskSignals(List.copyOf(Objects.requireNonNull(groups)));
        List<CryptoOperationGroup> algorithmResolved = algorithmResolver.resolveAlgorithms(merged);
        List<CryptoOperationGroup> riskEnriched = riskSignalEnricher.applyRiskSignals(algorithmResolved);
        List<CryptoOperationGroup> assessed = assessmentEnricher.enrichGroups(riskEnriched);
        List<CryptoOperationGroup> ranked = riskAssessor.assessRisk(assessed);
        return fipsAssessor.assessFipsGroups(ranked);
    }


}
