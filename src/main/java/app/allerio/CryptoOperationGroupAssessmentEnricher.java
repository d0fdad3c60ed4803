/*
 * Recomputes each group's assessment: risk signals are copied, CWEs are gathered by
 * GroupCweCollector, and manual-assessment reasons are rebuilt from the group, its findings and
 * its recorded conflicts. A group is flagged for manual assessment exactly when at least one
 * reason remains. The output list keeps the input order and is unmodifiable.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;

import java.util.ArrayList;
import java.util.List;

public final class CryptoOperationGroupAssessmentEnricher {

    private final GroupCweCollector cweResolver = new GroupCweCollector();
    private final ManualReasonFilter manualReasonCollector = new ManualReasonFilter();

    public final List<CryptoOperationGroup> enrichGroups(List<CryptoOperationGroup> groups) {
        List<CryptoOperationGroup> enriched = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            enriched.add(enrichGroup(group));
        }
        return List.copyOf(enriched);
    }

    private CryptoOperationGroup enrichGroup(CryptoOperationGroup group) {
        List<String> reasons = collectManualReasons(group);
        // The manual flag is derived from the rebuilt reason list, so a group that was flagged but
        // whose reasons are all filtered out ends up unflagged.
        return group.withGroupAssessment(group.groupAssessment()
                .withRiskSignals(mergeRiskSignals(group.groupAssessment().riskSignals(), List.of()))
                .withCwes(cweResolver.groupCwes(group))
                .withManualAssessment(!reasons.isEmpty(), reasons));
    }

    private List<String> collectManualReasons(CryptoOperationGroup group) {
        // Reasons that ManualReasonFilter judges already covered by the group are dropped from the
        // group's own list and from each finding's list. The resulting order is group reasons
        // first, then findings in order, then conflicts.
        List<String> reasons = new ArrayList<>(
                ManualReasonFilter.removeCoveredReasons(group.groupAssessment().manualAssessmentReasons(), group));
        for (CryptoFinding finding : group.findings()) {
            addAllIfAbsent(reasons, ManualReasonFilter.removeCoveredReasons(finding.manualAssessmentReasons(), group));
        }
        for (CryptoOperationGroupConflict conflict : group.groupEvidence().conflicts()) {
            // A conflict's reason gets its values appended, e.g. reason "Mismatch." with values
            // [AES, DES] becomes "Mismatch. Values: AES, DES". An exact duplicate is skipped.
            addIfAbsent(reasons, conflict.reason() + " Values: " + String.join(", ", conflict.conflictingValues()));
        }
        return reasons;
    }

    private static List<RiskSignal> mergeRiskSignals(List<RiskSignal> left, List<RiskSignal> right) {
        List<RiskSignal> output = new ArrayList<>(left);
        for (RiskSignal signal : right) {
            if (!output.contains(signal)) {
                output.add(signal);
            }
        }
        return output;
    }

    private static void addAllIfAbsent(List<String> target, List<String> values) {
        for (String value : values) {
            addIfAbsent(target, value);
        }
    }

    /**
     * Keeps the first occurrence at its position; later equal strings are ignored.
     */
    private static void addIfAbsent(List<String> target, String value) {
        if (!target.contains(value)) {
            target.add(value);
        }
    }

}
