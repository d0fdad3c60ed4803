/*
 * Assigns crypto operations to findings from the context each finding inherits, then rebuilds the
 * affected groups. All findings of all groups are merged without duplicates, sorted by
 * FindingKeys.findingOrder() and walked once. During the walk, a map from file-and-scope keys to
 * the current context finding follows each finding's lifecycle action. At each finding, every
 * rule's classifyOperation sees the finding and its scope's context finding, and the answers are
 * stored per finding. A second pass swaps classified findings into each group and derives the
 * group operation; groups without a classified finding are returned as the same object.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextOperationEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ContextOperationGrouper {

    private final List<GroupingRule> strategies;
    private final RetainedContextResolver contextResolver;

    public ContextOperationGrouper(List<GroupingRule> strategies) {
        this.strategies = List.copyOf(strategies);
        // The resolver gets the same rules, so relation matching and classification consult one
        // rule set.
        this.contextResolver = new RetainedContextResolver(strategies);
    }

    public List<CryptoOperationGroup> groupOperations(List<CryptoOperationGroup> groupsInOrder) {
        // Holds the finding that owns each scope's context at the current step. The state depends
        // on the sort order, so a different findingOrder changes which context a finding inherits.
        Map<String, CryptoFinding> activeCryptoContextsByScope = new LinkedHashMap<>();

        Map<CryptoFinding, ContextOperationEvidence> contextualOperationByFinding = new LinkedHashMap<>();

        // A finding present in several groups is classified once, and the stored result is then
        // applied in every group holding it.
        List<CryptoFinding> orderedOperationFindings =
                groupsInOrder.stream()
                        .flatMap(group -> group.findings().stream())
                        .distinct()
                        .sorted(FindingKeys.findingOrder())
                        .collect(Collectors.toList());

        for (CryptoFinding currentFinding : orderedOperationFindings) {
            String contextScopeId = currentFinding.catalogEvidence().contextScope();

            // Scope ids are separated per file, e.g. key "a.go\nctx1", so equal scope ids in
            // different files never share a context.
            String scopeKey = currentFinding.file() + "\n" + contextScopeId;
            var contextLifecycle =
                    currentFinding.functionMetadata() == null
                            ? CryptoContextLifecycleMetadata.NONE
                            : currentFinding
                            .functionMetadata()
                            .grouping()
                            .contextLifecycle();

            if (contextScopeId.isBlank()) {
                // Ohne Kontextbereich wird ein an Objekt und Objektbereich gebundener Kontext verworfen.
                if (
                        currentFinding.objectScope() != null
                                && !currentFinding.objectScope().isBlank()
                                && currentFinding.objectName() != null
                                && !currentFinding.objectName().isBlank()
                ) {
                    activeCryptoContextsByScope.remove(
                            currentFinding.file()
                                    + "\n"
                                    + currentFinding.objectScope()
                                    + "\n"
                                    + currentFinding.objectName()
                    );
                }
            } else if (!contextLifecycle.enabled() || "CLEAR".equals(contextLifecycle.action())) {
                // A disabled lifecycle or the action CLEAR ends the scope's context before
                // classification, so this finding inherits nothing.
                activeCryptoContextsByScope.remove(scopeKey);
            } else if ("NEW".equals(contextLifecycle.action())) {
                // The resolver names the owner: the finding itself, the owner of a single snapshot
                // relation's source scope, or null when that owner is absent or rules disagree. A
                // null owner closes the scope.
                CryptoFinding representative =
                        contextResolver.pickFindingForContext(
                                currentFinding,
                                activeCryptoContextsByScope
                        );

                if (representative == null) {
                    activeCryptoContextsByScope.remove(scopeKey);
                } else {
                    activeCryptoContextsByScope.put(scopeKey, representative);
                }
            }

            // A NEW finding that owns its scope receives itself here. Any other action leaves the
            // map as it was before this lookup, and blank scopes always inherit null.
            CryptoFinding inheritedCryptoContext =
                    contextScopeId.isBlank()
                            ? null
                            : activeCryptoContextsByScope.get(scopeKey);

            Set<CryptoOperation> classifiedOperations =
                    new LinkedHashSet<>();

            // Each rule may answer. An empty Optional means no opinion, while an UNKNOWN answer
            // still counts as a result.
            for (GroupingRule strategy : this.strategies) {
                strategy.classifyOperation(currentFinding, inheritedCryptoContext)
                        .ifPresent(classifiedOperations::add);
            }

            // Rules agreeing on one operation give that operation. Differing answers, e.g. HASHING
            // from one rule and UNKNOWN from another, give UNKNOWN.
            if (!classifiedOperations.isEmpty()) {
                contextualOperationByFinding.put(
                        currentFinding,
                        new ContextOperationEvidence(
                                inheritedCryptoContext,
                                currentFinding,
                                classifiedOperations.size() == 1
                                        ? classifiedOperations.iterator().next()
                                        : CryptoOperation.UNKNOWN
                        )
                );
            }

            // CONSUME removes the context only after classification, so the consuming finding
            // still sees it but later findings in the scope do not.
            if ("CONSUME".equals(contextLifecycle.action())) {
                activeCryptoContextsByScope.remove(scopeKey);
            }
        }

        return groupsInOrder.stream()
                .map(group -> {
                    List<CryptoFinding> groupFindings = new ArrayList<>();
                    Set<CryptoOperation> classifiedOperations = new LinkedHashSet<>();
                    boolean changed = false;

                    for (CryptoFinding finding : group.findings()) {
                        ContextOperationEvidence evidence = contextualOperationByFinding.get(finding);

                        groupFindings.add(
                                evidence == null
                                        ? finding
                                        : evidence.classifiedFinding()
                        );

                        // Any stored evidence marks the group as changed, even when its operation
                        // is UNKNOWN; UNKNOWN operations never enter the set.
                        if (evidence != null) {
                            changed = true;

                            if (evidence.operation() != CryptoOperation.UNKNOWN) {
                                classifiedOperations.add(evidence.operation());
                            }
                        } else if (finding.operation() != CryptoOperation.UNKNOWN) {
                            classifiedOperations.add(finding.operation());
                        }
                    }

                    // Returning the same instance keeps unaffected groups identical to the input.
                    if (!changed) {
                        return group;
                    }

                    // Exactly one known operation across the group's findings becomes the group
                    // operation. None or several give UNKNOWN, which replaces whatever operation
                    // the group had before.
                    CryptoOperation operation =
                            classifiedOperations.size() == 1
                                    ? classifiedOperations.iterator().next()
                                    : CryptoOperation.UNKNOWN;

                    return new CryptoOperationGroup(
                            group.groupId(),
                            group.file(),
                            operation,
                            group.cryptoConstruct(),
                            group.objectName(),
                            group.objectScope(),
                            group.objectType(),
                            group.startLine(),
                            group.endLine(),
                            groupFindings,
                            group.tracedParameters(),
                            group.riskSignals(),
                            group.groupEvidence(),
                            group.groupAssessment()
                    );
                })
                .collect(Collectors.toUnmodifiableList());
    }

}
