package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Lets trace findings lend their parameter evidence to the reviewable findings their flows reach.
 * Trace findings (PARAMETER_TRACE and the other kinds that are not reviewable crypto activity)
 * never pass the binding filter, so their evidence would otherwise be lost.
 */
public final class FindingParameterMerger {

    /**
     * A kept finding and a trace finding are linked when they are in the same file and one points
     * at the other: the trace sits on the kept finding's line or on a line of the kept finding's
     * flow steps, or one of the trace's flow steps lies on the kept finding's line. Every parameter
     * of a linked trace whose evidence did not come from rule metadata becomes a contribution, in
     * the order of allMapped and then of parameter name; an equal name and evidence is listed once.
     * Only kept findings with at least one contribution are keys, and the keys are the kept
     * instances themselves (CryptoFinding has identity equality).
     */
    public static Map<CryptoFinding, List<GroupParameterContribution>> linkParameterFlows(
            List<CryptoFinding> kept,
            List<CryptoFinding> allMapped
    ) {
        Objects.requireNonNull(kept, "kept findings are required");
        Objects.requireNonNull(allMapped, "mapped findings are required");
        Map<String, List<CryptoFinding>> tracesByFile = new LinkedHashMap<>();
        for (CryptoFinding finding : allMapped) {
            if (!finding.findingKind().isReviewableCryptoActivity()) {
                tracesByFile.computeIfAbsent(finding.file(), ignored -> new ArrayList<>()).add(finding);
            }
        }
        Map<CryptoFinding, List<GroupParameterContribution>> linked = new LinkedHashMap<>();
        for (CryptoFinding finding : kept) {
            List<GroupParameterContribution> contributions = new ArrayList<>();
            for (CryptoFinding trace : tracesByFile.getOrDefault(finding.file(), List.of())) {
                if (!pointsAt(finding, trace) && !pointsAt(trace, finding)) {
                    continue;
                }
                trace.parameterEvidence().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .filter(entry -> entry.getValue().origin() != ParameterOrigin.RULE_METADATA)
                        .filter(entry -> contributions.stream().noneMatch(existing ->
                                existing.parameterName().equals(entry.getKey())
                                        && existing.evidence().equals(entry.getValue())))
                        .forEach(entry -> contributions.add(new GroupParameterContribution(
                                trace,
                                entry.getKey(),
                                entry.getValue(),
                                entry.getValue().value()
                        )));
            }
            if (!contributions.isEmpty()) {
                linked.put(finding, List.copyOf(contributions));
            }
        }
        return linked;
    }

    /**
     * A contribution fills a parameter the finding lacks, or replaces an entry that is not
     * resolved with a resolved value (keeping the replaced flow steps); any other entry is kept,
     * so nothing is duplicated and, once a name is resolved, later contributions for it are
     * ignored. The finding is returned unchanged when no contribution applies.
     */
    public static CryptoFinding mergeParameterEvidence(
            CryptoFinding finding,
            List<GroupParameterContribution> contributions
    ) {
        Objects.requireNonNull(finding, "finding is required");
        Objects.requireNonNull(contributions, "contributions are required");
        Map<String, ParameterEvidence> merged = new LinkedHashMap<>(finding.parameterEvidence());
        boolean changed = false;
        for (GroupParameterContribution contribution : contributions) {
            ParameterEvidence current = merged.get(contribution.parameterName());
            ParameterEvidence linked = contribution.evidence();
            if (current == null) {
                merged.put(contribution.parameterName(), linked);
                changed = true;
            } else if (current.resolution() != ParameterResolution.RESOLVED
                    && linked.resolution() == ParameterResolution.RESOLVED) {
                merged.put(contribution.parameterName(), withFlowOf(linked, current));
                changed = true;
            }
        }
        return changed ? finding.withParameterEvidenceAndRiskSignals(merged, finding.riskSignals()) : finding;
    }

    /**
     * The linked evidence with the replaced evidence's flow steps appended after its own, each
     * step once, so the path still reaches the finding.
     */
    private static ParameterEvidence withFlowOf(ParameterEvidence linked, ParameterEvidence replaced) {
        Set<ParameterFlowStep> flowPath = new LinkedHashSet<>(linked.flowPath());
        flowPath.addAll(replaced.flowPath());
        return new ParameterEvidence(
                linked.detectedExpression(),
                linked.value(),
                linked.resolution(),
                linked.confidence(),
                linked.origin(),
                linked.evidenceSource(),
                List.copyOf(flowPath),
                linked.policyAssessments()
        );
    }

    /**
     * True when target's line is source's own line or the line of one of source's flow steps in
     * target's file.
     */
    private static boolean pointsAt(CryptoFinding source, CryptoFinding target) {
        return source.file().equals(target.file()) && flowLines(source).contains(target.line());
    }

    private static Set<Integer> flowLines(CryptoFinding finding) {
        Set<Integer> lines = new LinkedHashSet<>();
        lines.add(finding.line());
        for (ParameterEvidence evidence : finding.parameterEvidence().values()) {
            for (ParameterFlowStep step : evidence.flowPath()) {
                if (step.file().equals(finding.file())) {
                    lines.add(step.line());
                }
            }
        }
        return lines;
    }
}
