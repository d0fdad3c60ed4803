/*
 * Checks whether a parsed AlleRio finding that counts as reviewable crypto activity is backed by
 * an active rule binding in the catalog. It returns a rejection record when no binding exists or
 * the binding is inactive, and null otherwise. The lookup tries the finding's own rule id first
 * and then an id produced by RuleIdResolver from the rule id and the finding's file.
 */
package app.allerio;

import allerio.FindingFilter;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.validation.model.MetavariableValidationRule;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.ParsedAlleRioFinding;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RejectedAlleRioFinding;

import java.util.List;
import java.util.Objects;

public final class AlleRioFindingValidator {
    public final FindingFilter metavariableRules;
    private final AlleRioRuleBindingCatalog bindingCatalog;
    private final RuleIdResolver ruleIdResolver = new RuleIdResolver();

    public AlleRioFindingValidator(
            List<MetavariableValidationRule> rules,
            AlleRioRuleBindingCatalog bindingCatalog) {
        // List.copyOf takes a fixed snapshot of the rules, so later changes to the caller's list
        // have no effect; a null list, or a list holding a null element, throws
        // NullPointerException here.
        this.metavariableRules = new FindingFilter(List.copyOf(Objects.requireNonNull(rules)));
        this.bindingCatalog = Objects.requireNonNull(bindingCatalog, "alleRioRuleBindingCatalog is required");
    }

    public RejectedAlleRioFinding validateFinding(
            ParsedAlleRioFinding finding) {

        FindingKind findingKind = FindingKind.fromText(finding.findingKind());
        if (!findingKind.isReviewableCryptoActivity()) {
            // A null result means "not rejected", so kinds that are not reviewable pass without
            // any catalog lookup.
            return null;
        }

        // The raw rule id is tried first; the resolver is consulted only when that direct lookup
        // finds nothing.
        AlleRioRuleBinding binding = bindingCatalog.binding(finding.ruleId());
        if (binding == null) {
            binding =
                    bindingCatalog.binding(
                            ruleIdResolver.resolveRuleId(
                                    finding.ruleId(),
                                    finding.file()
                            )
                    );
        }

        // Reaching here with null means both the direct id and the resolved id are missing from
        // the catalog.
        if (binding == null) {
            return new RejectedAlleRioFinding(
                    finding.ruleId(),
                    "reviewable AlleRio finding has no H2 rule binding"
            );
        }
        // The message names the catalog's rule id, which can differ from the finding's id when the
        // binding came from the resolved id.
        if (!binding.active()) {
            return new RejectedAlleRioFinding(
                    finding.ruleId(),
                    "reviewable AlleRio finding is bound to inactive catalog rule " + binding.ruleId()
            );
        }


        // A reviewable finding with an active binding is accepted, signalled by null like the
        // non-reviewable case.
        return null;
    }
}
