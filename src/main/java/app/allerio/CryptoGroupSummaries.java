/*
 * Derives the group-level figures a report needs from a CryptoOperationGroup: whether manual
 * review is needed and why, the highest quantum risk, the FIPS summary, and de-duplicated CWE and
 * risk-signal lists. Wherever a helper consults hasGroupAssessment, an assessment other than the
 * EMPTY sentinel either takes precedence or has its values appended after the per-finding values.
 * Without one, the answer comes from the findings alone. Evidence conflicts on the group force
 * manual review and add a fixed reason. The static helpers keep no state, so callers may invoke
 * them in any order and repeatedly.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for summarizing/interpreting a CryptoOperationGroup for report segments:
 * - manual assessment requirement summary
 * - risk selection / labeling
 * - FIPS source assessment
 * - reasons aggregation
 * - CWE aggregation
 * - risk signal aggregation
 */
public final class CryptoGroupSummaries {

    /**
     * Held for callers in this package; the methods of this class never read it.
     */
    final RiskSignalDescriber signalReporter;
    private final FipsAssessmentMapper fipsReporter;
    /**
     * Held for callers in this package; the methods of this class call QuantumRiskLabels
     * statically and never read this instance.
     */
    final QuantumRiskLabels classifier = new QuantumRiskLabels();

    public CryptoGroupSummaries(RiskSignalDescriber signalReporter, FipsAssessmentMapper fipsReporter) {
        this.signalReporter = signalReporter;
        this.fipsReporter = fipsReporter;
    }

    /**
     * Keys come out in insertion order: required, count, reasons. Count is only the number of
     * individually flagged findings, so it can be 0 while required is true because of a group
     * assessment or evidence conflicts.
     */
    public static Map<String, Object> buildRequirementSummary(CryptoOperationGroup group) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("required", requiresManualAssessment(group));
        summary.put("count", countManualAssessments(group.findings()));
        summary.put("reasons", manualReasons(group));
        return summary;
    }

    /**
     * Required is true on evidence conflicts or whenever requiresManualAssessment holds, and it
     * picks the status text. unresolvedQuestionCount is the size of the review's missingContext
     * list, so the review passed in must carry a non-null list.
     */
    public static Map<String, Object> buildManualReview(
            CryptoOperationGroup group,
            OperationGroupReview assessment
    ) {
        Map<String, Object> review = new LinkedHashMap<>();
        List<?> questions = assessment.missingContext;
        boolean evidenceConflicts = group.groupEvidence().hasConflicts();
        boolean required = requiresManualAssessment(group) || evidenceConflicts;
        review.put("required", required);
        review.put("status", required ? "Review required" : "No discovery follow-up required");
        review.put("unresolvedQuestionCount", questions.size());
        review.put("evidenceConflictCount", group.groupEvidence().conflicts().size());
        review.put("reasons", manualReasons(group));
        return review;
    }

    final Map<String, Object> fipsSummary(CryptoOperationGroup group) {
        // Prefer the group-level FIPS assessment when available.
        if (hasGroupAssessment(group) && group.groupAssessment().fipsSourceAssessment() != null) {
            FipsSourceAssessment fipsAssessment = group.groupAssessment().fipsSourceAssessment();
            Map<String, Object> fipsMap = new LinkedHashMap<>();
            fipsMap.put("status", fipsAssessment.status().name());
            fipsMap.put("label", fipsAssessment.label());
            fipsMap.put("displayLabel", fipsAssessment.displayLabel());
            // One group assessment stands for the whole group, so countsByStatus holds a single
            // entry: its status name with count 1.
            fipsMap.put("countsByStatus", Map.of(fipsAssessment.status().name(), 1));
            fipsMap.put("reason", fipsAssessment.reason());
            fipsMap.put("assessmentBasis", fipsAssessment.assessmentBasis());
            fipsMap.put("requiredEvidence", fipsAssessment.requiredEvidence());
            fipsMap.put("recommendations", fipsAssessment.recommendations());
            fipsMap.put("remediationAction", fipsAssessment.remediationAction());
            fipsMap.put("disclaimer", fipsAssessment.disclaimer());
            return fipsMap;
        }
        // Without a usable group-level FIPS assessment, the summary is aggregated from the
        // individual findings instead.
        return FipsAssessmentMapper.summarizeFipsAssessment(group.findings());
    }

    /**
     * Group-level metadata wins only when a group assessment exists and carries metadata;
     * otherwise the given finding's own metadata is returned, and callers check the result for
     * null.
     */
    static AlgorithmMetadata effectiveMetadata(CryptoOperationGroup group, CryptoFinding finding) {
        if (hasGroupAssessment(group) && group.groupAssessment().algorithmMetadata() != null) {
            return group.groupAssessment().algorithmMetadata();
        }
        return finding.algorithmMetadata();
    }

    static int countManualAssessments(List<CryptoFinding> findings) {
        return (int) findings.stream()
                .filter(CryptoFinding::manualAssessmentRequired)
                .count();
    }

    /**
     * Returns a QuantumRisk constant name; with a group assessment, its precomputed highest risk
     * is used as is.
     */
    static String highestQuantumRisk(CryptoOperationGroup group) {
        if (hasGroupAssessment(group)) {
            return group.groupAssessment().highestQuantumRisk().name();
        }
        // Folds over findings, keeping the higher of the running value and each candidate; MEDIUM,
        // HIGH, LOW gives MEDIUM, HIGH, HIGH. A name other than CRITICAL, HIGH or MEDIUM sets LOW
        // when nothing higher was seen, so a single UNKNOWN finding yields LOW, and only an empty
        // findings list returns UNKNOWN.
        String selected = "UNKNOWN";
        for (CryptoFinding finding : group.findings()) {
            String candidate = finding.quantumRisk().name();
            if ("CRITICAL".equals(candidate) || "CRITICAL".equals(selected)) {
                selected = "CRITICAL";
            } else if ("HIGH".equals(candidate) || "HIGH".equals(selected)) {
                selected = "HIGH";
            } else if ("MEDIUM".equals(candidate) || "MEDIUM".equals(selected)) {
                selected = "MEDIUM";
            } else {
                selected = "LOW";
            }
        }
        return selected;
    }

    /**
     * Conflicts are checked first so they force review even if a group assessment says none is
     * needed; with an assessment its flag is final, otherwise any flagged finding triggers review.
     */
    private static boolean requiresManualAssessment(CryptoOperationGroup group) {
        if (group.groupEvidence().hasConflicts()) {
            return true;
        }
        if (hasGroupAssessment(group)) {
            return group.groupAssessment().manualAssessmentRequired();
        }
        return countManualAssessments(group.findings()) > 0;
    }

    /**
     * The EMPTY sentinel means no group-level assessment is attached; the comparison uses equals,
     * not identity.
     */
    private static boolean hasGroupAssessment(CryptoOperationGroup group) {
        return !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment());
    }

    /**
     * Order is finding reasons in encounter order, then group-assessment reasons not yet present,
     * then the fixed conflict sentence; duplicates are dropped by exact string match.
     */
    private static List<String> manualReasons(CryptoOperationGroup group) {
        List<String> reasons = collectFindingReasons(group.findings());
        if (hasGroupAssessment(group)) {
            for (String reason : group.groupAssessment().manualAssessmentReasons()) {
                if (!reasons.contains(reason)) {
                    reasons.add(reason);
                }
            }
        }
        if (group.groupEvidence().hasConflicts()) {
            addUnique(reasons, "Some settings are unresolved or inconsistent; review the evidence details.");
        }
        return reasons;
    }

    private static List<String> collectFindingReasons(List<CryptoFinding> findings) {
        List<String> reasons = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            for (String reason : finding.manualAssessmentReasons()) {
                if (!reasons.contains(reason)) {
                    reasons.add(reason);
                }
            }
        }
        return reasons;
    }

    /**
     * Finding CWEs come first, then group-assessment ones, each kept once at first occurrence;
     * findings [A, B] and [B] with group [C, A] give [A, B, C].
     */
    static List<String> collectCwes(CryptoOperationGroup group) {
        List<CryptoFinding> findings = group.findings();
        List<String> cwes = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            for (String cwe : finding.cwes()) {
                addUnique(cwes, cwe);
            }
        }
        if (hasGroupAssessment(group)) {
            for (String cwe : group.groupAssessment().cwes()) {
                addUnique(cwes, cwe);
            }
        }
        return cwes;
    }

    /**
     * Starts from a copy of the group's own signals, keeping any duplicates in it, then appends
     * only group-assessment signals not already present.
     */
    static List<RiskSignal> collectRiskSignals(CryptoOperationGroup group) {
        List<RiskSignal> signals = new ArrayList<>(group.riskSignals());
        if (hasGroupAssessment(group)) {
            for (RiskSignal signal : group.groupAssessment().riskSignals()) {
                if (!signals.contains(signal)) {
                    signals.add(signal);
                }
            }
        }
        return signals;
    }

    private static void addUnique(List<String> values, String value) {
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    /**
     * CRITICAL ranks 4 down to LOW at 1; anything else, including UNKNOWN and null, ranks 0 and so
     * never outranks a named level.
     */
    static int riskRank(String value) {
        if ("CRITICAL".equals(value)) return 4;
        if ("HIGH".equals(value)) return 3;
        if ("MEDIUM".equals(value)) return 2;
        if ("LOW".equals(value)) return 1;
        return 0;
    }

    /**
     * Strings that name no QuantumRisk constant map to UNKNOWN; Enum.valueOf throws
     * NullPointerException on null, which this catch does not cover.
     */
    static QuantumRisk parseQuantumRisk(String value) {
        try {
            return QuantumRisk.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return QuantumRisk.UNKNOWN;
        }
    }
}
