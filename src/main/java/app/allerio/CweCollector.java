/*
 * Turns the results of finding-level CWE rules into a deduplicated list of CWE ids for one
 * finding. collectAssessedCwes asks each rule, in a fixed order, for its assessments and drops any
 * whose id is in the excluded set. It then passes the rest to primaryAffectedCwes, which keeps
 * only primary assessments in the AFFECTED state. addNormalizedCwe trims and upper-cases each id,
 * rejects blank and excluded ids and keeps the first occurrence, so output order follows rule
 * order. The group-level collector reuses these static helpers.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CweAssessmentState;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Runs the finding-level CWE rules and keeps the reportable, primary affected CWE ids.
 */
public final class CweCollector {
    /**
     * Ids are compared after trimming and upper-casing, so " cwe-310 " is excluded as well.
     */
    private static final Set<String> excludedCweIds = Set.of("CWE-310", "CWE-320", "CWE-1214", "CWE-1402", "CWE-1414", "CWE-1439");

    private final List<CweRule> cweRuleSources;

    public CweCollector() {
        this(List.of(
                new CryptoSemanticsCweRules(),
                new ParameterCweRules(),
                new LibgcryptCipherRule(),
                new PythonKeyLiteralCweRule(),
                new CsharpKeyLiteralCweRule(),
                new JavaRsaPaddingCweRule(),
                new SpringSecurityCweRule(),
                new RsaPaddingRule()
        ));
    }

    private CweCollector(List<CweRule> cweRuleSources) {
        // The copy fixes the rule list, so later changes to the caller's list do not change which
        // rules run.
        this.cweRuleSources = List.copyOf(cweRuleSources);
    }

    public List<String> collectAssessedCwes(CryptoFinding finding, AlgorithmMetadata metadata) {
        List<CweAssessment> assessments = new ArrayList<>();
        for (CweRule rule : cweRuleSources) {
            for (CweAssessment assessment : rule.assess(finding, metadata)) {
                if (isReportableCwe(assessment.cweId())) {
                    assessments.add(assessment);
                }
            }
        }
        // This step excludes ids as they were written. addNormalizedCwe checks the normalized form
        // again, so the final list holds no excluded id in any spelling.
        return primaryAffectedCwes(List.copyOf(assessments));
    }

    public static List<String> primaryAffectedCwes(List<CweAssessment> assessments) {
        List<String> codes = new ArrayList<>();
        for (CweAssessment assessment : assessments) {
            if (assessment.primary() && assessment.state() == CweAssessmentState.AFFECTED) {
                addNormalizedCwe(codes, assessment.cweId());
            }
        }
        return List.copyOf(codes);
    }

    static void addNormalizedCwe(List<String> codes, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // Example: "cwe-327" and " CWE-327" both normalize to "CWE-327", and only the first is
        // added.
        if (isReportableCwe(normalized) && !codes.contains(normalized)) {
            codes.add(normalized);
        }
    }

    private static boolean isReportableCwe(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return !excludedCweIds.contains(normalized);
    }
}
