/*
 * Computes the CWE list for one operation group by merging three sources. These are the CWEs
 * already on the group assessment, those on each member finding, and the primary AFFECTED results
 * of the group-level rules. Every code goes through the shared normalization, so the result is
 * trimmed, upper-cased, free of excluded ids and deduplicated. It keeps first-seen order, with the
 * group assessment's codes first.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Unions retained finding CWEs with the results of group-level semantic CWE rules.
 */
public final class GroupCweCollector {
    private final CweCollector cweCollector;
    private final List<GroupCweRule> cweRuleSources;

    public GroupCweCollector() {
        this(
                new CweCollector(),
                List.of(
                        new CryptoSemanticsCweRules(),
                        new ParameterCweRules(),
                        new LibgcryptCipherRule(),
                        new PythonKeyLiteralCweRule(),
                        new CsharpKeyLiteralCweRule(),
                        new JavaRsaPaddingCweRule(),
                        new SpringSecurityCweRule(),
                        new RsaPaddingRule()
                )
        );
    }

    private GroupCweCollector(CweCollector cweCollector, List<GroupCweRule> cweRuleSources) {
        this.cweCollector = Objects.requireNonNull(cweCollector);
        // The rule list is copied, so it stays fixed after construction.
        this.cweRuleSources = List.copyOf(Objects.requireNonNull(cweRuleSources));
    }

    public List<String> groupCwes(CryptoOperationGroup group) {
        List<String> codes = new ArrayList<>();
        codes.addAll(group.groupAssessment().cwes());
        for (CryptoFinding finding : group.findings()) {
            codes.addAll(finding.cwes());
        }
        List<CweAssessment> groupAssessments = collectGroupAssessments(group);
        List<String> merged = new ArrayList<>(codes);
        // Group rule results are first narrowed to primary AFFECTED assessments. Codes already on
        // the group and its findings are taken as they stand and only normalized in the loop
        // below.
        merged.addAll(cweCollector.primaryAffectedCwes(groupAssessments));
        List<String> normalized = new ArrayList<>();
        for (String code : merged) {
            CweCollector.addNormalizedCwe(normalized, code);
        }
        return List.copyOf(normalized);
    }

    private List<CweAssessment> collectGroupAssessments(CryptoOperationGroup group) {
        List<CweAssessment> assessments = new ArrayList<>();
        for (GroupCweRule rule : cweRuleSources) {
            assessments.addAll(rule.assessGroup(group));
        }
        // Results are concatenated in rule order and returned as an unmodifiable list.
        List<CweAssessment> snapshot = List.copyOf(assessments);
        return snapshot;
    }
}
