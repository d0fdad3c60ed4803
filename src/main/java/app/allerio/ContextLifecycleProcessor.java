/*
 * Replays the crypto findings of all groups in one shared order so that parameter values can carry
 * across calls that act on the same retained context. Each finding is bundled with its own
 * contributions and a key built from file and scope. The walk then updates a per-key
 * RetainedCryptoContext according to the finding's lifecycle action and passes it to
 * RetainedContextResolver for rule-driven relations. Along the way it appends pass-through,
 * call-only and retained contributions to the finding's group. A final pass per group drops
 * parameters whose call-lifetime values disagree.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.grouping.RetainedCryptoContext;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ContextLifecycleProcessor {
    /**
     * Built once from the grouping rules and consulted for every initialized context before its
     * retained values are emitted.
     */
    private final RetainedContextResolver relationRegistry;

    public ContextLifecycleProcessor() {
        this(List.of());
    }

    public ContextLifecycleProcessor(List<GroupingRule> groupingRules) {
        this.relationRegistry = new RetainedContextResolver(groupingRules);
    }

    /**
     * Only groups listed in groups appear in the result; a listed group with no findings still
     * gets a key, with an empty list. Contributions filed under unlisted groups are ignored.
     */
    public Map<CryptoOperationGroup, List<GroupParameterContribution>> resolveContributions(
        List<CryptoOperationGroup> groups,
        Map<CryptoOperationGroup, List<GroupParameterContribution>> contributionsByGroup
    ) {
        // Current retained state of each open context, keyed by file and scope.
        Map<String, RetainedCryptoContext> activeContexts = new LinkedHashMap<>();
        // For each scope key, the finding whose NEW action opened the context; this is kept in
        // step with activeContexts so the resolver only sees creators of contexts that are still
        // active.
        Map<String, CryptoFinding> activeContextFindings = new LinkedHashMap<>();
        Map<CryptoOperationGroup, List<GroupParameterContribution>> resolvedByGroup = new LinkedHashMap<>();
        List<FindingContributionBundle> orderedFindings = new ArrayList<>();
        // Groups that already emitted retained values through a USE, FINALIZE or CONSUME finding,
        // so their last finding does not emit those values again.
        Set<CryptoOperationGroup> groupsContributingRetainedValues = new HashSet<>();
        for (CryptoOperationGroup group : groups) {
            resolvedByGroup.put(group, new ArrayList<>());
            // The per-group sort fixes which finding counts as last. The global sort later uses
            // the same comparator, and List.sort is stable, so a group's findings keep this
            // relative order and the last one here is also processed last.
            List<CryptoFinding> findings = group.findings().stream()
                .sorted(FINDING_ORDER)
                .collect(Collectors.toList());
            for (int index = 0; index < findings.size(); index++) {
                CryptoFinding finding = findings.get(index);
                // Contributions are matched to the finding by identity, so one whose finding is an
                // equal but distinct object is not picked up.
                List<GroupParameterContribution> findingContributions = contributionsByGroup
                    .getOrDefault(group, List.of())
                    .stream()
                    .filter(contribution -> contribution.finding() == finding)
                    .collect(Collectors.toList());
                // The scope is read from the group's first finding in its original order; with the
                // agreement check below, which finding is read makes no difference.
                String groupScope = group.findings().isEmpty()
                    ? ""
                    : group.findings().get(0).catalogEvidence().contextScope();
                String scope = groupScope;
                // A group only shares a context when all its findings agree on the scope
                if (!scope.isBlank() && group.findings().stream().anyMatch(peer ->
                    !groupScope.equals(peer.catalogEvidence().contextScope()))) scope = "";
                // The key is prefixed with the file so that equal scope names in different files
                // keep separate contexts. For example, file A.c and scope ctx give "A.c\nctx". A
                // blank scope yields "", and the finding bypasses context tracking.
                orderedFindings.add(new FindingContributionBundle(
                    group,
                    finding,
                    findingContributions,
                    scope.isBlank() ? "" : group.file() + "\n" + scope,
                    index == findings.size() - 1
                ));
            }
        }
        // Interleaving all groups lets a context opened in one group reach later findings of
        // another group with the same file and scope.
        orderedFindings.sort(Comparator.comparing(item -> item.finding, FINDING_ORDER));
        for (FindingContributionBundle item : orderedFindings) {
            List<GroupParameterContribution> groupResults = resolvedByGroup.get(item.group);
            // Unscoped findings emit their contributions unchanged.
            if (item.contextScope.isBlank()) {
                // A group with both an object scope and an object name drops any active context
                // stored under file, object scope and object name joined by newlines.
                if (item.group.objectScope() != null && !item.group.objectScope().isBlank()
                    && item.group.objectName() != null && !item.group.objectName().isBlank()) {
                    activeContexts.remove(item.group.file() + "\n"
                        + item.group.objectScope() + "\n" + item.group.objectName());
                }
                // Creator entries whose context is no longer active are dropped.
                activeContextFindings.keySet().retainAll(activeContexts.keySet());
                groupResults.addAll(item.contributions);
                continue;
            }
            CryptoContextLifecycleMetadata metadata = lifecycleOf(item.finding);
            RetainedCryptoContext current = activeContexts.getOrDefault(
                item.contextScope, RetainedCryptoContext.EMPTY
            );
            // The action is applied before any parameters are read. NEW starts an initialized
            // empty context, CLEAR replaces it with EMPTY, and RESET_MESSAGE keeps initialization
            // and configuration but empties message values. Any other action, such as USE,
            // continues the current context.
            RetainedCryptoContext context = "NEW".equals(metadata.action())
                ? new RetainedCryptoContext(true, Map.of(), Map.of())
                : "CLEAR".equals(metadata.action())
                    ? RetainedCryptoContext.EMPTY
                    : "RESET_MESSAGE".equals(metadata.action())
                        ? new RetainedCryptoContext(current.initialized(), current.configuration(), Map.of())
                        : current;
            // A disabled lifecycle replaces whatever the action produced with EMPTY.
            if (!metadata.enabled()) context = RetainedCryptoContext.EMPTY;
            // The creator is recorded even when the lifecycle is disabled; the removal after the
            // store undoes this if the context ends up uninitialized.
            if ("NEW".equals(metadata.action())) {
                activeContextFindings.put(item.contextScope, item.finding);
            }
            // Without an initialized context nothing is retained, and every contribution, MISSING
            // ones included, is emitted as is.
            if (!context.initialized()) {
                groupResults.addAll(item.contributions);
            } else {
                RetainedCryptoContext updated = context;
                if (updated.initialized()) {
                    Map<String, GroupParameterContribution> configuration = new LinkedHashMap<>(updated.configuration());
                    Map<String, GroupParameterContribution> message = new LinkedHashMap<>(updated.message());
                    // MISSING values neither set nor clear a retained entry. The parameter's
                    // lifetime picks the map: CONTEXT entries survive message resets, MESSAGE
                    // entries do not, and any other lifetime is not stored. A later entry for the
                    // same name overwrites an earlier one.
                    for (GroupParameterContribution contribution : item.contributions) {
                        if (contribution.evidence().resolution() == ParameterResolution.MISSING) continue;
                        String lifetime = metadata.lifetime(contribution.parameterName());
                        ParameterEvidence evidence = contribution.evidence();
                        // Group-resolved evidence with a blank expression, a blank value and no
                        // flow steps marks an explicit unset, so it removes the retained entry
                        // instead of storing an empty one.
                        boolean clearsExplicitSetting = evidence.origin() == ParameterOrigin.GROUP_RESOLVED
                            && evidence.detectedExpression().isBlank()
                            && evidence.value().isBlank()
                            && evidence.flowPath().isEmpty();
                        if (clearsExplicitSetting) {
                            if ("CONTEXT".equals(lifetime)) configuration.remove(contribution.parameterName());
                            if ("MESSAGE".equals(lifetime)) message.remove(contribution.parameterName());
                        } else {
                            if ("CONTEXT".equals(lifetime)) configuration.put(contribution.parameterName(), contribution);
                            if ("MESSAGE".equals(lifetime)) message.put(contribution.parameterName(), contribution);
                        }
                    }
                    updated = new RetainedCryptoContext(true, configuration, message);
                }
                // The resolver receives the updated state together with all active contexts and
                // their creators, and the state it returns is the one used from here on.
                updated = relationRegistry.resolveContext(item.finding, updated, activeContexts, activeContextFindings);
                // Only CALL-lifetime contributions are emitted directly; CONTEXT and MESSAGE ones
                // reach the output only through the retained projection.
                groupResults.addAll(item.contributions.stream()
                    .filter(contribution -> "CALL".equals(metadata.lifetime(contribution.parameterName())))
                    .collect(Collectors.toList()));
                // Using actions emit the retained values at this finding and mark the group, which
                // stops its last finding from repeating them.
                if (Set.of("USE", "FINALIZE", "CONSUME").contains(metadata.action())) {
                    groupResults.addAll(collectRetained(updated, metadata, item.finding));
                    groupsContributingRetainedValues.add(item.group);
                }
                // After emitting, CONSUME ends the context. FINALIZE keeps configuration but
                // empties message values, so a MESSAGE entry must be set again while a CONTEXT
                // entry stays.
                context = "CONSUME".equals(metadata.action()) ? RetainedCryptoContext.EMPTY
                    : "FINALIZE".equals(metadata.action()) ? new RetainedCryptoContext(
                        updated.initialized(), updated.configuration(), Map.of()
                    ) : updated;
            }
            // A group whose findings never used the context still reports its retained values
            // once, taken from the state reached after its last finding.
            if (item.last && !groupsContributingRetainedValues.contains(item.group)) {
                groupResults.addAll(collectRetained(context, metadata, item.finding));
            }
            // The state is stored even when uninitialized; in that case the creator entry for the
            // key is removed.
            activeContexts.put(item.contextScope, context);
            if (!context.initialized()) activeContextFindings.remove(item.contextScope);
        }
        // For each group, the distinct comparison values of CALL-lifetime contributions are
        // collected by parameter name. A name with two or more distinct values, for example one
        // call passing 16 and another 32, is removed entirely, including any CONTEXT or MESSAGE
        // entries with the same name.
        resolvedByGroup.replaceAll((group, contributions) -> {
            Map<String, Set<String>> repeatedCallValues = contributions.stream()
                .filter(contribution -> {
                    CryptoFinding finding = contribution.finding();
                    // The lifetime is judged against the contribution's own finding, which for a
                    // retained projection is the finding that set the value.
                    String lifetime = lifecycleOf(finding).parameterLifetimes().get(contribution.parameterName());
                    return "CALL".equals(lifetime);
                })
                .collect(Collectors.groupingBy(
                    GroupParameterContribution::parameterName,
                    Collectors.mapping(
                        GroupParameterContribution::comparisonValue,
                        Collectors.toSet()
                    )
                ));
            return contributions.stream()
                .filter(contribution -> !repeatedCallValues.containsKey(contribution.parameterName())
                    || repeatedCallValues.get(contribution.parameterName()).size() <= 1)
                .collect(Collectors.toUnmodifiableList());
        });
        // Map.copyOf returns an unmodifiable map whose iteration order is not the insertion order.
        return Map.copyOf(resolvedByGroup);
    }

    /**
     * One ordering is shared by the per-group sort and the global sort.
     */
    private static final Comparator<CryptoFinding> FINDING_ORDER = FindingKeys.findingOrder();

    /**
     * One step of the replay: the finding with its group, its own contributions, the context key
     * (blank for none) and whether it is the group's last finding in sorted order.
     */
    static final class FindingContributionBundle {
        final CryptoOperationGroup group;
        final CryptoFinding finding;
        final List<GroupParameterContribution> contributions;
        final String contextScope;
        final boolean last;

        FindingContributionBundle(
            CryptoOperationGroup group,
            CryptoFinding finding,
            List<GroupParameterContribution> contributions,
            String contextScope,
            boolean last
        ) {
            this.group = group;
            this.finding = finding;
            this.contributions = contributions;
            this.contextScope = contextScope;
            this.last = last;
        }
    }

    /**
     * Configuration entries come before message entries, each in key order.
     */
    private List<GroupParameterContribution> collectRetained(
        RetainedCryptoContext context,
        CryptoContextLifecycleMetadata lifecycle,
        CryptoFinding finding
    ) {
        List<GroupParameterContribution> result = new ArrayList<>();
        addRetainedEntries(result, context.configuration(), "CONTEXT", lifecycle, finding);
        addRetainedEntries(result, context.message(), "MESSAGE", lifecycle, finding);
        return result;
    }

    private void addRetainedEntries(
        List<GroupParameterContribution> target,
        Map<String, GroupParameterContribution> entries,
        String lifetime,
        CryptoContextLifecycleMetadata lifecycle,
        CryptoFinding finding
    ) {
        // Sorting by key makes the emitted order independent of the order in which the map was
        // filled.
        entries.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                // An entry is emitted only if its lifetime under the using finding's lifecycle
                // matches the map's label. So an entry stored as CONTEXT is skipped when this
                // finding's metadata calls that parameter MESSAGE or CALL.
                if (lifetime.equals(lifecycle.lifetime(entry.getKey()))) {
                    GroupParameterContribution contribution = entry.getValue();
                    ParameterEvidence evidence = contribution.evidence();
                    GroupParameterContribution projected;
                    // A resolved value belonging to this very finding is passed on unchanged;
                    // anything carried from another finding, or not resolved, is re-wrapped.
                    if (contribution.finding() == finding
                        && evidence.resolution() == ParameterResolution.RESOLVED) {
                        projected = contribution;
                    } else {
                        // The copied flow gains a source step at the setting finding and a use
                        // step at this finding, while the contribution still names the setting
                        // finding.
                        List<ParameterFlowStep> flow = new ArrayList<>(evidence.flowPath());
                        flow.add(new ParameterFlowStep(
                            "CONTEXT_SOURCE",
                            contribution.finding().file(),
                            contribution.finding().line(),
                            "Reviewed context setting: " + contribution.parameterName()
                        ));
                        flow.add(new ParameterFlowStep(
                            "CONTEXT_USE",
                            finding.file(),
                            finding.line(),
                            "Native-proven context applicability: " + contribution.parameterName()
                        ));
                        // Rule-metadata origin becomes group-resolved, and the evidence source
                        // becomes retained context; expression, value, resolution, confidence and
                        // policy assessments are kept.
                        ParameterOrigin origin = evidence.origin() == ParameterOrigin.RULE_METADATA
                            ? ParameterOrigin.GROUP_RESOLVED
                            : evidence.origin();
                        ParameterEvidence projectedEvidence = new ParameterEvidence(
                            evidence.detectedExpression(),
                            evidence.value(),
                            evidence.resolution(),
                            evidence.confidence(),
                            origin,
                            ParameterEvidenceSource.RETAINED_CONTEXT,
                            flow,
                            evidence.policyAssessments()
                        );
                        projected = new GroupParameterContribution(
                            contribution.finding(),
                            contribution.parameterName(),
                            projectedEvidence,
                            contribution.comparisonValue()
                        );
                    }
                    target.add(projected);
                }
            });
    }

    /**
     * Findings without function metadata fall back to NONE instead of failing on null.
     */
    private static CryptoContextLifecycleMetadata lifecycleOf(CryptoFinding finding) {
        return finding.functionMetadata() == null
            ? CryptoContextLifecycleMetadata.NONE
            : finding.functionMetadata().grouping().contextLifecycle();
    }
}
