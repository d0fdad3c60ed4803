/*
 * Attaches resolved parameter evidence and conflicts to each operation group. resolve runs every
 * applicable plugin over each group to build its contributions and lets ContextLifecycleProcessor
 * refine them across all groups. It then buckets each group's contributions by parameter name,
 * builds the group evidence and hands the updated groups to ContextOperationGrouper. A parameter
 * resolves only when its resolved contributions agree on one comparison value and no unresolved
 * retained-context setting was seen. Otherwise it becomes a conflict, unless the parameter is the
 * provider.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Collects parameter contributions for each operation group through plugins,
 * resolves agreeing values into group evidence and records conflicts.
 */
public final class GroupEvidenceResolver {

    /**
     * Plugins in application order; the same list is passed to the lifecycle processor and the
     * operation grouper.
     */
    private final List<GroupingRule> plugins;

    public GroupEvidenceResolver() {
        // The default setup holds only the member-parameter plugin, which meets the constructor's
        // first-plugin rule.
        this(List.of(new GroupMemberParameterRule()));
    }

    public GroupEvidenceResolver(List<GroupingRule> plugins) {
        this.plugins = List.copyOf(Objects.requireNonNull(plugins));
        Set<String> pluginCodes = new LinkedHashSet<>();
        for (GroupingRule plugin : this.plugins) {
            // LinkedHashSet.add returns false for a repeated name, so a duplicate name fails here
            // just as a blank one does.
            if (plugin.name().isBlank() || !pluginCodes.add(plugin.name())) {
                throw new IllegalArgumentException("Group evidence plugin codes must be nonblank and unique");
            }
        }
        // collectContributions starts from an empty list, and the first plugin is the first to
        // refine it. This check requires that plugin to be the member-parameter plugin.
        if (this.plugins.isEmpty() || !"group-member-parameters".equals(this.plugins.get(0).name())) {
            throw new IllegalArgumentException("Member evidence collection must be the first plugin");
        }
    }

    public List<CryptoOperationGroup> resolve(List<CryptoOperationGroup> groups) {
        // LinkedHashMap keeps input order. Later lookups find each list by the group object
        // itself.
        Map<CryptoOperationGroup, List<GroupParameterContribution>> initial = new LinkedHashMap<>();
        for (CryptoOperationGroup group : groups) {
            initial.put(group, collectContributions(group));
        }

        Map<CryptoOperationGroup, List<GroupParameterContribution>> refined =
                new ContextLifecycleProcessor(plugins).resolveContributions(groups, initial);

        List<CryptoOperationGroup> withEvidence = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            // refined is read with the original group objects, so the lifecycle processor's result
            // must hold a contribution list for every input group.
            withEvidence.add(buildGroup(group, refined.get(group)));
        }
        // Operation grouping runs last, on groups that already carry their evidence.
        return new ContextOperationGrouper(plugins).groupOperations(withEvidence);
    }

    private CryptoOperationGroup buildGroup(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {
        Map<String, ParameterBucket> buckets = bucketByParameter(contributions);
        Map<String, ParameterEvidence> resolved = new LinkedHashMap<>();
        List<CryptoOperationGroupConflict> conflicts = new ArrayList<>();

        for (ParameterBucket bucket : buckets.values()) {
            // Example: two members both give algorithm value A, so the bucket holds one value and
            // resolves. If a third member gives value B, the bucket holds two values and becomes a
            // conflict listing both values and every location.
            if (bucket.evidenceByValue.size() == 1 && !bucket.unresolved) {
                resolved.put(bucket.parameterName, normalizeMemberEvidence(bucket.firstEvidence()));
            } else {
                // Conflicting or unresolved provider evidence is not reported as a conflict.
                if (!"provider".equalsIgnoreCase(bucket.parameterName)) {
                    conflicts.add(toConflict(bucket));
                }
            }
        }

        // withGroupEvidence receives both the full evidence and a plain map from parameter name to
        // resolved value.
        return group.withGroupEvidence(
                new CryptoOperationGroupEvidence(resolved, conflicts),
                toValueMap(resolved)
        );
    }

    private List<GroupParameterContribution> collectContributions(CryptoOperationGroup group) {
        // Each applicable plugin receives the previous plugin's output and returns the new list. A
        // plugin that does not apply leaves the list unchanged.
        List<GroupParameterContribution> current = List.of();
        for (GroupingRule plugin : plugins) {
            if (plugin.appliesTo(group)) {
                // copyOf makes every intermediate list unmodifiable before the next plugin sees
                // it.
                current = List.copyOf(plugin.refineContributions(group, current));
            }
        }
        return current;
    }

    private Map<String, ParameterBucket> bucketByParameter(List<GroupParameterContribution> contributions) {
        Map<String, ParameterBucket> buckets = new java.util.LinkedHashMap<>();
        // True when some resolved algorithm or transformation contribution has a nonblank value.
        // In that case unresolved context settings for those parameters are ignored below instead
        // of marking their bucket unresolved.
        boolean hasContextAlgorithm = contributions.stream().anyMatch(contribution ->
                isAlgorithmParameter(contribution.parameterName()) &&
                        contribution.evidence().resolution() == ParameterResolution.RESOLVED &&
                        !contribution.comparisonValue().isBlank());
        for (GroupParameterContribution contribution : contributions) {
            ParameterEvidence evidence = contribution.evidence();
            // Unresolved retained-context settings take their own path. They mark the bucket
            // unresolved under a placeholder value unless they are empty group-resolved entries or
            // algorithm settings already covered by a resolved value. Either way they never reach
            // the value path.
            if (evidence.evidenceSource() == ParameterEvidenceSource.RETAINED_CONTEXT &&
                    evidence.resolution() != ParameterResolution.RESOLVED) {
                if (!isEmptyGroupResolved(evidence) &&
                        !(isAlgorithmParameter(contribution.parameterName()) && hasContextAlgorithm)) {
                    ParameterBucket bucket = buckets.computeIfAbsent(
                            normalizeKey(contribution.parameterName()),
                            ignored -> new ParameterBucket(contribution.parameterName())
                    );
                    // The flag is never cleared, so the bucket ends as a conflict even if all its
                    // other contributions agree.
                    bucket.unresolved = true;
                    bucket.addEvidence(
                            "[unresolved context setting]",
                            evidence,
                            findingLocation(contribution.finding())
                    );
                }
                continue;
            }
            // Other unresolved evidence, and resolved evidence with a blank comparison value, add
            // nothing here. A parameter with only such contributions gets no bucket, so it appears
            // in neither the resolved map nor the conflicts.
            if (evidence.resolution() != ParameterResolution.RESOLVED ||
                    contribution.comparisonValue().isBlank()) {
                continue;
            }
            // Bucket keys are trimmed and lower-cased, so "KeySize" and "keysize " share one
            // bucket. The bucket keeps the name of the first contribution that created it.
            ParameterBucket bucket = buckets.computeIfAbsent(
                    normalizeKey(contribution.parameterName()),
                    ignored -> new ParameterBucket(contribution.parameterName())
            );
            // Copies the evidence with its value replaced by the comparison value and every other
            // field kept, so the bucket groups and reports by that value.
            ParameterEvidence valueEvidence = new ParameterEvidence(
                    evidence.detectedExpression(),
                    contribution.comparisonValue(),
                    evidence.resolution(),
                    evidence.confidence(),
                    evidence.origin(),
                    evidence.evidenceSource(),
                    evidence.flowPath(),
                    evidence.policyAssessments()
            );
            bucket.addEvidence(valueEvidence.value(), valueEvidence, findingLocation(contribution.finding()));
        }
        return buckets;
    }

    /**
     * Retained-context evidence is returned unchanged. Member evidence is rewritten as group
     * evidence: the expression is cleared, the resolution becomes RESOLVED and the source becomes
     * GROUP_MEMBER_FINDING. The origin stays LITERAL only if it was LITERAL, otherwise it becomes
     * GROUP_RESOLVED, and policy assessments are dropped.
     */
    private static ParameterEvidence normalizeMemberEvidence(ParameterEvidence evidence) {
        if (evidence.evidenceSource() == ParameterEvidenceSource.RETAINED_CONTEXT) {
            return evidence;
        }
        return new ParameterEvidence(
                "",
                evidence.value(),
                ParameterResolution.RESOLVED,
                evidence.confidence(),
                evidence.origin() == ParameterOrigin.LITERAL
                        ? ParameterOrigin.LITERAL
                        : ParameterOrigin.GROUP_RESOLVED,
                ParameterEvidenceSource.GROUP_MEMBER_FINDING,
                evidence.flowPath(),
                List.of()
        );
    }

    private static CryptoOperationGroupConflict toConflict(ParameterBucket bucket) {
        // The message depends only on the unresolved flag, so a bucket with an unresolved setting
        // is reported as unresolved even if it also had several values. Its value list then
        // includes the placeholder.
        return new CryptoOperationGroupConflict(
                bucket.parameterName,
                new ArrayList<>(bucket.evidenceByValue.keySet()),
                new ArrayList<>(bucket.findingLocations),
                bucket.unresolved
                        ? "Context setting '" + bucket.parameterName + "' is unresolved at use."
                        : "Group members provide conflicting values for parameter '" +
                        bucket.parameterName + "'."
        );
    }

    private static boolean isAlgorithmParameter(String parameterName) {
        return "algorithm".equalsIgnoreCase(parameterName) ||
                "transformation".equalsIgnoreCase(parameterName);
    }

    /**
     * Matches a group-resolved entry with no expression, value or flow path. Such an entry carries
     * nothing to report, so it does not mark a bucket unresolved.
     */
    private static boolean isEmptyGroupResolved(ParameterEvidence evidence) {
        return evidence.origin() == ParameterOrigin.GROUP_RESOLVED &&
                evidence.detectedExpression().isBlank() &&
                evidence.value().isBlank() &&
                evidence.flowPath().isEmpty();
    }

    private static Map<String, String> toValueMap(Map<String, ParameterEvidence> evidence) {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, ParameterEvidence> entry : evidence.entrySet()) {
            values.put(entry.getKey(), entry.getValue().value());
        }
        return Map.copyOf(values);
    }

    private static String findingLocation(CryptoFinding finding) {
        // Produces "file:line:ruleId". Because buckets store locations in a set, two contributions
        // from the same finding add one location.
        return finding.file() + ":" + finding.line() + ":" + finding.ruleId();
    }

    private static String normalizeKey(String key) {
        return key.trim().toLowerCase(Locale.ROOT);
    }

    static final class ParameterBucket {
        final String parameterName;
        final Map<String, ParameterEvidence> evidenceByValue = new LinkedHashMap<>();
        final Set<String> findingLocations = new LinkedHashSet<>();
        boolean unresolved;

        ParameterBucket(String parameterName) {
            this.parameterName = parameterName;
        }

        final void addEvidence(String value, ParameterEvidence evidence, String location) {
            ParameterEvidence existing = evidenceByValue.get(value);
            // For a repeated value the evidence with the higher confidence rank replaces the
            // stored one; on equal rank the first stays. The location is recorded for every
            // contribution, even when its evidence is not kept.
            if (existing == null || confidenceRank(evidence.confidence()) > confidenceRank(existing.confidence())) {
                evidenceByValue.put(value, evidence);
            }
            findingLocations.add(location);
        }

        final ParameterEvidence firstEvidence() {
            // Returns the evidence of the first value inserted and would fail on an empty bucket.
            // Buckets are created only just before addEvidence, and this is called only when
            // exactly one value exists.
            return evidenceByValue.values().iterator().next();
        }

        private static int confidenceRank(ConfidenceScore confidence) {
            // HIGH ranks above MEDIUM, which ranks above LOW. Any other value, including null,
            // gets the lowest rank, 1.
            if (confidence == ConfidenceScore.HIGH) return 4;
            if (confidence == ConfidenceScore.MEDIUM) return 3;
            if (confidence == ConfidenceScore.LOW) return 2;
            return 1;
        }
    }
}
