/*
 * Resolves what a finding inherits from context-holding findings in the same file. It uses the
 * context relations in the finding's catalog evidence and the relationship evidence the grouping
 * rules report for each relation. resolveContext builds a RetainedCryptoContext of configuration
 * and message contributions, either by copying mapped parameters or by snapshotting a whole source
 * context. It falls back to RetainedCryptoContext.EMPTY when rules are ambiguous or a required
 * source is missing. pickFindingForContext tells ContextOperationGrouper which finding owns a
 * newly opened context; scope keys join file name and scope id with a newline.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.grouping.RetainedCryptoContext;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RetainedContextResolver {

    private final List<GroupingRule> strategies;

    public RetainedContextResolver(List<GroupingRule> strategies) {
        this.strategies = List.copyOf(strategies);
    }

    /**
     * Relations are processed in catalog order, each updating currentContext. The owners map may
     * be written in the snapshot case, so callers see the new owner after return.
     */
    public RetainedCryptoContext resolveContext(
            CryptoFinding currentFinding,
            RetainedCryptoContext currentContext,
            Map<String, RetainedCryptoContext> activeCryptoContextsByScope,
            Map<String, CryptoFinding> activeCryptoContextOwnersByScope
    ) {

        // The set spans all relations of this call, so two relations filling the same target
        // parameter also end in EMPTY.
        Set<String> seenContextValues = new LinkedHashSet<>();

        for (
                AlleRioContextRelation relation :
                currentFinding.catalogEvidence().contextRelations()
        ) {
            String sourceScopeKey =
                    currentFinding.file()
                            + "\n"
                            + relation.sourceScope();

            CryptoFinding sourceFinding =
                    activeCryptoContextOwnersByScope.get(sourceScopeKey);

            List<ContextRelationshipEvidence> relationshipEvidence =
                    collectRelationEvidence(
                            currentFinding,
                            sourceFinding,
                            relation
                    );

            // No rule recognised the relation, so it neither changes nor empties the context.
            if (relationshipEvidence.isEmpty()) {
                continue;
            }

            // Two or more rules claiming one relation make the outcome ambiguous, and the whole
            // context is dropped.
            if (relationshipEvidence.size() != 1) {
                return RetainedCryptoContext.EMPTY;
            }

            ContextRelationshipEvidence evidence =
                    relationshipEvidence.get(0);

            // An unknown source scope behaves as an uninitialized empty context.
            RetainedCryptoContext sourceContext =
                    activeCryptoContextsByScope.getOrDefault(
                            sourceScopeKey,
                            RetainedCryptoContext.EMPTY
                    );

            // In a parameter transfer, each mapping entry copies one source configuration value
            // into a named target parameter on top of the current context.
            if (!evidence.isSnapshot()) {

                Map<String, GroupParameterContribution> configuration =
                        new LinkedHashMap<>(currentContext.configuration());

                Map<String, GroupParameterContribution> messages =
                        new LinkedHashMap<>(currentContext.message());

                for (
                        Map.Entry<String, String> transfer :
                        evidence.parameters().entrySet()
                ) {
                    // Ein Zielparameter darf nur einmal befüllt werden.
                    if (!seenContextValues.add(transfer.getValue())) {
                        return RetainedCryptoContext.EMPTY;
                    }

                    // Only the configuration of an initialized source is read; source message
                    // entries are never transferred in this branch.
                    GroupParameterContribution source = sourceContext.initialized() ? sourceContext.configuration().get(transfer.getKey()) : null;

                    GroupParameterContribution contribution;

                    // A missing source value still yields a target entry with no value, low
                    // confidence and one CONTEXT_USE step naming the parameter, so the gap stays
                    // visible downstream.
                    if (source == null) {
                        String parameter = transfer.getValue();

                        ParameterEvidence unresolvedEvidence = new ParameterEvidence(
                                "",
                                "",
                                ParameterResolution.DYNAMIC_OR_UNRESOLVED,
                                ConfidenceScore.LOW,
                                ParameterOrigin.GROUP_RESOLVED,
                                ParameterEvidenceSource.RETAINED_CONTEXT,
                                List.of(new ParameterFlowStep(
                                        "CONTEXT_USE",
                                        currentFinding.file(),
                                        currentFinding.line(),
                                        "Unresolved local source setting: " + parameter
                                )),
                                List.of()
                        );

                        contribution = new GroupParameterContribution(currentFinding, parameter, unresolvedEvidence, "");
                    } else {
                        contribution = transferContribution(
                                source,
                                transfer.getValue(),
                                currentFinding
                        );
                    }

                    // The target parameter's lifetime in the current finding's lifecycle picks the
                    // map. CONTEXT goes to configuration, MESSAGE goes to messages, and any other
                    // value drops the transfer.
                    String lifetime =
                            currentFinding
                                    .functionMetadata()
                                    .grouping()
                                    .contextLifecycle()
                                    .lifetime(transfer.getValue());

                    if ("CONTEXT".equals(lifetime)) {
                        configuration.put(
                                transfer.getValue(),
                                contribution
                        );
                    } else if ("MESSAGE".equals(lifetime)) {
                        messages.put(
                                transfer.getValue(),
                                contribution
                        );
                    }
                }

                // The initialized flag is kept, so transfers into an uninitialized context are
                // discarded by the check at the end of the loop.
                currentContext = new RetainedCryptoContext(
                        currentContext.initialized(),
                        configuration,
                        messages
                );
            } else if (
                    currentFinding.catalogEvidence().contextRelations().size() == 1
                            && "NEW".equals(
                            currentFinding.functionMetadata()
                                    .grouping()
                                    .contextLifecycle()
                                    .action()
                    )
            ) {
                // A snapshot is allowed only for a single relation on a NEW finding. The source
                // must be initialized and have an owner, otherwise nothing is inherited.
                if (!sourceContext.initialized() || sourceFinding == null) {
                    return RetainedCryptoContext.EMPTY;
                }

                Map<String, GroupParameterContribution> transferredConfiguration =
                        new LinkedHashMap<>();

                Map<String, GroupParameterContribution> transferredMessages =
                        new LinkedHashMap<>();

                // All source entries keep their names and gain the transfer flow steps.
                sourceContext.configuration()
                        .forEach((name, contribution) -> transferredConfiguration.put(
                                name,
                                transferContribution(
                                        contribution,
                                        name,
                                        currentFinding
                                )
                        ));

                sourceContext.message()
                        .forEach((name, contribution) -> transferredMessages.put(
                                name,
                                transferContribution(
                                        contribution,
                                        name,
                                        currentFinding
                                )
                        ));

                // Entries already in the current context overwrite copied ones with the same name.
                transferredConfiguration.putAll(
                        currentContext.configuration()
                );

                transferredMessages.putAll(
                        currentContext.message()
                );

                // This finding's own scope is recorded as owned by the source finding, so later
                // lookups of that scope resolve to the original owner.
                activeCryptoContextOwnersByScope.put(
                        currentFinding.file()
                                + "\n"
                                + currentFinding
                                .catalogEvidence()
                                .contextScope(),
                        sourceFinding
                );

                // A snapshot always yields an initialized context, even when the source had no
                // entries.
                currentContext = new RetainedCryptoContext(
                        true,
                        transferredConfiguration,
                        transferredMessages
                );
            } else {
                // A snapshot on a finding with several relations, or without action NEW, is
                // rejected.
                return RetainedCryptoContext.EMPTY;
            }

            // The check runs after every recognised relation, so a context still uninitialized
            // after one ends the call with EMPTY.
            if (!currentContext.initialized()) {
                return RetainedCryptoContext.EMPTY;
            }
        }

        // With no recognised relation, the input context comes back unchanged.
        return currentContext;
    }

    /**
     * Returns the finding itself when no relation yields snapshot evidence. For a single snapshot
     * relation pointing at another scope it returns that scope's owner, and otherwise null. E.g. a
     * NEW finding in scope ctx2 whose only relation is a snapshot from ctx1 returns the owner of
     * file\nctx1, which is null when ctx1 has none.
     */
    public CryptoFinding pickFindingForContext(
            CryptoFinding finding,
            Map<String, CryptoFinding> ownersByScope
    ) {

        for (AlleRioContextRelation relation : finding.catalogEvidence().contextRelations()) {


            CryptoFinding source = ownersByScope.get(finding.file() + "\n" + relation.sourceScope());

            List<ContextRelationshipEvidence> evidence = collectRelationEvidence(finding, source, relation);

            // Conflicting evidence on any relation stops the search with no owner.
            if (evidence.size() > 1) {
                return null;
            }

            // A snapshot relation decides at once; relations with no evidence or with parameter
            // evidence are skipped.
            if (evidence.size() == 1 && evidence.get(0).isSnapshot()) {
                if (
                        finding.catalogEvidence().contextRelations().size() == 1
                                && !relation.sourceScope().equals(
                                finding.catalogEvidence().contextScope()
                        )
                ) {
                    return source;
                }
                return null;
            }
        }

        return finding;
    }

    private List<ContextRelationshipEvidence> collectRelationEvidence(
            CryptoFinding targetFinding,
            CryptoFinding sourceFinding,
            AlleRioContextRelation relation
    ) {
        List<ContextRelationshipEvidence> evidence =
                new ArrayList<>();

        // Rules are asked in list order; callers use the list size to tell no answer, one answer
        // or conflicting answers apart.
        for (GroupingRule rule : this.strategies) {
            rule.matchContextRelation(
                    targetFinding,
                    sourceFinding,
                    relation
            ).ifPresent(evidence::add);
        }

        return evidence;
    }

    /**
     * The result still names the source finding and keeps its comparison value, but carries the
     * destination parameter name.
     */
    private static GroupParameterContribution transferContribution(
            GroupParameterContribution source,
            String destinationName,
            CryptoFinding destinationFinding
    ) {

        ParameterEvidence evidence = source.evidence();

        // The flow path is copied before appending, so the source evidence's own list is left as
        // it was.
        List<ParameterFlowStep> flowPath = new ArrayList<>(evidence.flowPath());

        // Two steps are appended: one marks where the value was set and under which name, the next
        // where it is used and under which name.
        flowPath.add(new ParameterFlowStep(
                        "CONTEXT_SOURCE",
                        source.finding().file(),
                        source.finding().line(),
                        "Reviewed source setting: "
                                + source.parameterName()
                )
        );

        flowPath.add(new ParameterFlowStep(
                        "CONTEXT_USE",
                        destinationFinding.file(),
                        destinationFinding.line(),
                        "Reviewed local transfer: " + destinationName
                )
        );

        // A rule-metadata origin becomes GROUP_RESOLVED once moved through a context; other
        // origins such as LITERAL are kept.
        ParameterOrigin origin = evidence.origin() == ParameterOrigin.RULE_METADATA
                ? ParameterOrigin.GROUP_RESOLVED
                : evidence.origin();

        // Policy assessments are not carried over and start empty for the transferred evidence.
        ParameterEvidence transferredEvidence = new ParameterEvidence(
                evidence.detectedExpression(),
                evidence.value(),
                evidence.resolution(),
                evidence.confidence(),
                origin,
                ParameterEvidenceSource.RETAINED_CONTEXT,
                flowPath,
                List.of()
        );

        return new GroupParameterContribution(
                source.finding(),
                destinationName,
                transferredEvidence,
                source.comparisonValue()
        );
    }
}
