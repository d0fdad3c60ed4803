/*
 * Rebuilds each group's risk signals as the distinct union of the group's own signals followed by
 * those of each finding in order, and stores that list in the group assessment. The first
 * occurrence decides position; e.g. group [A] with findings [B, A] and [C] gives [A, B, C].
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.List;

public final class GroupRiskSignalMerger {

    public static List<CryptoOperationGroup> mergeRiskSignals(List<CryptoOperationGroup> groups) {
        List<CryptoOperationGroup> merged = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            merged.add(mergeGroupRiskSignals(group));
        }
        return List.copyOf(merged);
    }

    private static CryptoOperationGroup mergeGroupRiskSignals(CryptoOperationGroup group) {
        List<RiskSignal> signals = new ArrayList<>();
        addDistinctSignals(signals, group.riskSignals());
        for (CryptoFinding finding : group.findings()) {
            addDistinctSignals(signals, finding.riskSignals());
        }
        return group.withGroupAssessment(group.groupAssessment().withRiskSignals(signals));
    }

    /**
     * Equality is checked with List.contains, so duplicates within a single source collapse too.
     */
    private static void addDistinctSignals(List<RiskSignal> target, Iterable<RiskSignal> signals) {
        for (RiskSignal signal : signals) {
            if (!target.contains(signal)) {
                target.add(signal);
            }
        }
    }
}
