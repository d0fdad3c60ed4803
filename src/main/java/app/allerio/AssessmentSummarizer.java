/*
 * Builds one report-wide CryptoFindingAssessment from a ScanResult and its precomputed
 * AnalysisStatistics. summarize is the only entry point: it counts ambiguous and high-risk items
 * from the scan's findings and groups, then passes those counts with the statistics to helpers
 * that pick the status text and recommendations and build the count maps. The helpers are static
 * and share no state; each reads only its arguments and returns a fresh collection. Status and
 * recommendations depend on the statistics and the group counts, while the high-risk finding count
 * is only reported.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns isolated crypto findings into one report-level security summary.
 *
 */
public final class AssessmentSummarizer {

    /**
     * The high-risk finding count goes into the result as-is, but status and recommendations are
     * driven by the CRITICAL and HIGH statistics and by high-risk groups, so a high-risk finding
     * outside any such group shows up in the count without changing the status.
     */
    public static CryptoFindingAssessment summarize(ScanResult result, AnalysisStatistics stats) {
        // The ambiguous count is the larger of the two counts, not their sum; e.g. 3 findings
        // needing manual assessment and 2 conflicting groups give 3, and that count also sets the
        // manual-assessment flag through ambiguousFindings > 0.
        int ambiguousFindings = Math.max(
                countManualAssessments(result.cryptoFunctions()),
                countConflictGroups(result.groups())
        );
        int highRiskFindings = countHighRiskFindings(result.cryptoFunctions());
        int highRiskGroups = countHighRiskGroups(result.groups());

        return new CryptoFindingAssessment(
                overallStatus(stats, ambiguousFindings, highRiskGroups),
                ambiguousFindings > 0,
                ambiguousFindings,
                highRiskFindings,
                recommendations(stats, ambiguousFindings, highRiskGroups),
                quantumRiskCounts(stats),
                confidenceCounts(stats),
                operationCounts(result.groups()),
                algorithmCounts(result.groups()),
                stats.allCwes()
        );
    }

    /**
     * Checks run from most to least severe and the first match wins; e.g. no critical or high
     * counts, 1 high-risk group and 4 ambiguous findings give HIGH_RISK_REVIEW_REQUIRED, not
     * MANUAL_ASSESSMENT_REQUIRED.
     */
    private static String overallStatus(AnalysisStatistics stats, int ambiguousFindings, int highRiskGroups) {
        if (stats.getCriticalCount() > 0) return "CRITICAL_REVIEW_REQUIRED";
        if (stats.getHighCount() > 0 || highRiskGroups > 0) return "HIGH_RISK_REVIEW_REQUIRED";
        if (ambiguousFindings > 0) return "MANUAL_ASSESSMENT_REQUIRED";
        return "NO_HIGH_RISK_FINDINGS_REPORTED";
    }

    /**
     * The result holds one to four lines in a fixed order: the two high-risk lines, then the
     * manual-review line, and the assessment-limits line is always last, even when nothing else
     * was found.
     */
    private static List<String> recommendations(AnalysisStatistics stats, int ambiguousFindings, int highRiskGroups) {
        List<String> recommendations = new ArrayList<>();
        if (stats.getCriticalCount() > 0 || stats.getHighCount() > 0 || highRiskGroups > 0) {
            recommendations.add("Prioritize high quantum-risk cryptographic operations for review.");
            recommendations.add("Plan migration paths toward approved post-quantum alternatives.");
        }
        if (ambiguousFindings > 0) {
            recommendations.add("Review findings with unresolved or dynamic crypto parameters manually.");
        }
        recommendations.add("Review the stated assessment limits before approving production use.");
        return recommendations;
    }

    /**
     * Every QuantumRisk constant gets a key, in enum declaration order, with 0 for risks absent
     * from the statistics, so the map's shape stays the same from one report to the next.
     */
    private static Map<String, Integer> quantumRiskCounts(AnalysisStatistics stats) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (QuantumRisk risk : QuantumRisk.values()) {
            result.put(risk.name(), stats.vulnerabilityCounts().getOrDefault(risk, 0));
        }
        return result;
    }

    private static Map<String, Integer> confidenceCounts(AnalysisStatistics stats) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (ConfidenceScore score : ConfidenceScore.values()) {
            result.put(score.name(), stats.confidenceCounts().getOrDefault(score, 0));
        }
        return result;
    }

    private static int countManualAssessments(List<CryptoFinding> findings) {
        int count = 0;
        for (CryptoFinding finding : findings) {
            if (finding.manualAssessmentRequired()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A group counts once even when it has evidence conflicts and also requires manual assessment.
     */
    private static int countConflictGroups(List<CryptoOperationGroup> groups) {
        int count = 0;
        for (CryptoOperationGroup group : groups) {
            if (group.groupEvidence().hasConflicts() || group.groupAssessment().manualAssessmentRequired()) {
                count++;
            }
        }
        return count;
    }

    private static int countHighRiskFindings(List<CryptoFinding> findings) {
        int count = 0;
        for (CryptoFinding finding : findings) {
            if (finding.quantumRisk() == QuantumRisk.CRITICAL
                    || finding.quantumRisk() == QuantumRisk.HIGH) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the group's own highest quantum risk rather than looking at its individual findings.
     */
    private static int countHighRiskGroups(List<CryptoOperationGroup> groups) {
        int count = 0;
        for (CryptoOperationGroup group : groups) {
            QuantumRisk risk = group.groupAssessment().highestQuantumRisk();
            if (risk == QuantumRisk.CRITICAL || risk == QuantumRisk.HIGH) {
                count++;
            }
        }
        return count;
    }

    private static Map<String, Integer> operationCounts(List<CryptoOperationGroup> groups) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (CryptoOperationGroup group : groups) {
            increment(counts, group.operation().name());
        }
        return counts;
    }

    /**
     * Keys appear in the order each algorithm name is first met, and groups without algorithm
     * metadata are counted under UNKNOWN.
     */
    private static Map<String, Integer> algorithmCounts(List<CryptoOperationGroup> groups) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (CryptoOperationGroup group : groups) {
            String name = group.groupAssessment().algorithmMetadata() == null
                    ? "UNKNOWN"
                    : group.groupAssessment().algorithmMetadata().name();
            // An EMPTY group assessment replaces the name chosen above with the traced algorithm
            // parameter, or UNKNOWN when none was traced.
            if (CryptoOperationGroupAssessment.EMPTY
                    .equals(group.groupAssessment())) {
                name = group.tracedParameters().getOrDefault("algorithm", "UNKNOWN");
            }
            increment(counts, name);
        }
        return counts;
    }

    /**
     * A missing key starts from 0, so the first occurrence stores 1.
     */
    private static void increment(Map<String, Integer> counts, String key) {
        counts.put(key, counts.getOrDefault(key, 0) + 1);
    }
}
