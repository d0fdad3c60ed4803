/*
 * Appends every finding's own parameter evidence to the contributions in a fixed order, for any
 * group with at least one finding.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class GroupMemberParameterRule implements GroupingRule {
    @Override
    public String name() {
        return "group-member-parameters";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        return !group.findings().isEmpty();
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {
        List<GroupParameterContribution> refined = new ArrayList<>(contributions);
        // Findings are ordered by file, line and rule id, and each finding's parameters by name,
        // so the output order does not depend on the group's order or the map's iteration order.
        group.findings().stream()
                .sorted(Comparator
                        .comparing(CryptoFinding::file)
                        .thenComparingInt(CryptoFinding::line)
                        .thenComparing(CryptoFinding::ruleId))
                .forEach(finding -> finding.parameterEvidence().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(entry -> refined.add(new GroupParameterContribution(
                                finding,
                                entry.getKey(),
                                entry.getValue(),
                                entry.getValue().value()
                        ))));
        // Returns an unmodifiable copy; List.copyOf throws if any element is null.
        return List.copyOf(refined);
    }
}
