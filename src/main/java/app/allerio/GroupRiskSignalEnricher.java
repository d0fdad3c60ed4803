/*
 * Adds policy-derived risk signals to each operation group. The group's findings are merged into
 * one finding, ParameterPolicyEvaluator runs on it, and any new signals are appended to the
 * group's existing ones. Groups come back in input order as an unmodifiable list.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterPolicyRule;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.List;

public final class GroupRiskSignalEnricher {
    private final ParameterPolicyEvaluator evaluator;
    private final GroupFindingMerger findingMerger = new GroupFindingMerger();

    public GroupRiskSignalEnricher(List<ParameterPolicyRule> rules) {
        this.evaluator = new ParameterPolicyEvaluator(rules);
    }

    public final List<CryptoOperationGroup> applyRiskSignals(List<CryptoOperationGroup> groups) {
        List<CryptoOperationGroup> out = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            out.add(enrichGroup(group));
        }
        return List.copyOf(out);
    }

    private CryptoOperationGroup enrichGroup(CryptoOperationGroup group) {
        CryptoFinding combined = findingMerger.merge(group);
        // Only the evaluated finding's risk signals are used; the evaluated finding itself is not
        // kept.
        CryptoFinding evaluated = evaluator.evaluate(combined);
        return group.withGroupAssessment(group.groupAssessment().withRiskSignals(
                mergeRiskSignals(group.groupAssessment().riskSignals(), evaluated.riskSignals())));
    }

    /**
     * Existing signals stay first and in order, then each additional signal not yet present is
     * appended, so [A, B] with [B, C] yields [A, B, C].
     */
    private static List<RiskSignal> mergeRiskSignals(List<RiskSignal> current, List<RiskSignal> additional) {
        List<RiskSignal> merged = new ArrayList<>(current);
        for (RiskSignal signal : additional) {
            if (!merged.contains(signal)) {
                merged.add(signal);
            }
        }
        return merged;
    }
}
