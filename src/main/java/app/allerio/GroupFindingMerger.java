/*
 * Folds an operation group into one CryptoFinding so the finding-based classifier can assess the
 * whole group. A representative member, the earliest one with the highest quantum risk, supplies
 * the rule id, line, snippet and other per-finding fields. The group supplies the operation,
 * construct, file and object fields, and the group assessment supplies CWEs, risk, metadata and
 * manual-assessment fields. FIPS operation and purpose come from member agreement, and parameters
 * combine the representative's evidence with the group's resolved evidence. Risk signals are the
 * union of group and assessment signals.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds a CryptoFinding projection of a CryptoOperationGroup so group assessment
 * can reuse the shared CryptoFinding-based KB-backed classification path.
 */
public final class GroupFindingMerger {

    public static CryptoFinding merge(CryptoOperationGroup group) {
        // A group with no findings has no representative, so it is rejected before any field is
        // read.
        if (group.findings().isEmpty()) {
            throw new IllegalArgumentException("group must contain at least one finding");
        }
        CryptoFinding representative = representativeFinding(group);
        CryptoOperationGroupAssessment assessment = group.groupAssessment();

        return new CryptoFinding(
                representative.ruleId(),
                group.operation(),
                group.cryptoConstruct(),
                representative.findingKind(),
                groupFipsOperation(group),
                groupFipsPurpose(group),
                mergeParameters(representative, group),
                group.file(),
                representative.line(),
                representative.codeSnippet(),
                representative.antiPattern(),
                mergeRiskSignals(group, assessment),
                confidenceOf(representative, assessment),
                assessment.cwes(),
                assessment.highestQuantumRisk(),
                representative.provider(),
                assessment.manualAssessmentRequired(),
                assessment.manualAssessmentReasons(),
                group.objectName(),
                group.objectScope(),
                group.objectType(),
                assessment.algorithmMetadata(),
                representative.functionMetadata(),
                assessment.fipsSourceAssessment(),
                representative.catalogEvidence()
        );
    }

    /**
     * Group-level FIPS operation: the single operation shared by all non-UNKNOWN
     * member findings, or UNKNOWN when they disagree or none is known.
     */
    private static FipsOperation groupFipsOperation(CryptoOperationGroup group) {
        List<FipsOperation> known = group.findings().stream()
                .map(CryptoFinding::fipsOperation)
                .filter(op -> op != FipsOperation.UNKNOWN)
                .distinct()
                .collect(Collectors.toList());
        // Example: member operations A, UNKNOWN, A give A; A and B give UNKNOWN; all UNKNOWN gives
        // UNKNOWN.
        return known.size() == 1 ? known.get(0) : FipsOperation.UNKNOWN;
    }

    /**
     * Group-level FIPS purpose: UNKNOWN when the group operation is unknown or the
     * non-UNKNOWN member purposes disagree; the shared purpose when they agree;
     * otherwise the default purpose of the group operation.
     */
    private static FipsPurpose groupFipsPurpose(CryptoOperationGroup group) {
        // Computed again from the members, so the purpose always matches the operation set on the
        // merged finding.
        FipsOperation groupOp = groupFipsOperation(group);
        if (groupOp == FipsOperation.UNKNOWN) {
            return FipsPurpose.UNKNOWN;
        }
        List<FipsPurpose> known = group.findings().stream()
                .map(CryptoFinding::fipsPurpose)
                .filter(purpose -> purpose != FipsPurpose.UNKNOWN)
                .distinct()
                .collect(Collectors.toList());
        // Example: purposes P and P give P; P and Q give UNKNOWN; only UNKNOWN purposes fall
        // through to the operation's default.
        if (known.size() > 1) {
            return FipsPurpose.UNKNOWN;
        }
        // With no known member purpose, the operation's default purpose from FipsPurposeMapper is used.
        return known.isEmpty()
                ? FipsPurposeMapper.purposeOf(groupOp)
                : known.get(0);
    }

    private static Map<String, ParameterEvidence> mergeParameters(
            CryptoFinding representative,
            CryptoOperationGroup group
    ) {
        // Starts from the representative's own evidence. Names in conflict are removed, ignoring
        // case, before the group's resolved values overwrite matching keys. A parameter in
        // conflict is therefore dropped even if the representative had a value for it.
        Map<String, ParameterEvidence> parameters = new LinkedHashMap<>(representative.parameterEvidence());
        removeConflictingParameters(parameters, group);
        parameters.putAll(group.groupEvidence().resolvedParameters());
        return parameters;
    }

    private static void removeConflictingParameters(
            Map<String, ParameterEvidence> parameters,
            CryptoOperationGroup group
    ) {
        group.groupEvidence().conflicts().forEach(conflict ->
                parameters.keySet().removeIf(key -> key.equalsIgnoreCase(conflict.parameterName())));
    }

    private static List<RiskSignal> mergeRiskSignals(
            CryptoOperationGroup group,
            CryptoOperationGroupAssessment assessment
    ) {
        List<RiskSignal> signals = new ArrayList<>();
        // Group signals come first, then assessment signals not already present; duplicates are
        // dropped and first-seen order is kept.
        addDistinctSignals(signals, group.riskSignals());
        addDistinctSignals(signals, assessment.riskSignals());
        return signals;
    }

    /**
     * Group-level confidence: HIGH when group algorithm metadata is resolved,
     * otherwise the representative finding's confidence.
     */
    private static ConfidenceScore confidenceOf(
            CryptoFinding representative,
            CryptoOperationGroupAssessment assessment
    ) {
        return assessment.algorithmMetadata() != null ? ConfidenceScore.HIGH : representative.confidence();
    }

    private static CryptoFinding representativeFinding(CryptoOperationGroup group) {
        CryptoFinding representative = group.findings().get(0);
        // Strict greater-than keeps the earliest member among equal risks. For example, risks
        // HIGH, CRITICAL, CRITICAL choose the second member.
        for (CryptoFinding candidate : group.findings()) {
            if (riskRank(candidate.quantumRisk()) > riskRank(representative.quantumRisk())) {
                representative = candidate;
            }
        }
        return representative;
    }

    private static int riskRank(QuantumRisk risk) {
        if (risk == QuantumRisk.CRITICAL) return 4;
        if (risk == QuantumRisk.HIGH) return 3;
        if (risk == QuantumRisk.MEDIUM) return 2;
        if (risk == QuantumRisk.LOW) return 1;
        // UNKNOWN and any unlisted value rank 0, below LOW.
        return 0;
    }

    private static void addDistinctSignals(List<RiskSignal> target, Iterable<RiskSignal> source) {
        for (RiskSignal signal : source) {
            // The membership check keeps each signal once, in first-seen order.
            if (!target.contains(signal)) {
                target.add(signal);
            }
        }
    }
}
