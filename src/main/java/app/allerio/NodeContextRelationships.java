/*
 * A grouping rule for Node hash copies with two jobs. It adds a placeholder outputLength for each
 * copy call that passed options but has no outputLength of its own. It also reports a snapshot
 * relation when a copy acts on a context opened by createHash.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class NodeContextRelationships implements GroupingRule {
    @Override
    public String name() {
        return "node-context-relationships";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        // Applies as soon as any finding in the group is a Hash.copy call.
        return group.findings().stream().anyMatch(finding ->
            "javascript:crypto:node.crypto.Hash.copy".equals(finding.catalogEvidence().catalogApiKey()));
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
        CryptoOperationGroup group,
        List<GroupParameterContribution> contributions
    ) {
        List<GroupParameterContribution> result = new ArrayList<>(contributions);
        for (GroupParameterContribution contribution : contributions) {
            // Only the options argument of a Hash.copy finding that lacks an outputLength is
            // handled. The check scans the incoming list rather than the result, so two options
            // entries for one finding add two placeholders.
            if (!"options".equals(contribution.parameterName())
                || !"javascript:crypto:node.crypto.Hash.copy".equals(contribution.finding().catalogEvidence().catalogApiKey())
                || contributions.stream().anyMatch(other ->
                other.finding() == contribution.finding() && "outputLength".equals(other.parameterName()))) continue;
            // The placeholder keeps the options expression and flow but has no value, low
            // confidence, no policy assessments and an empty comparison value.
            ParameterEvidence snapshotEvidence = new ParameterEvidence(
                contribution.evidence().detectedExpression(),
                "",
                ParameterResolution.DYNAMIC_OR_UNRESOLVED,
                ConfidenceScore.LOW,
                ParameterOrigin.GROUP_RESOLVED,
                ParameterEvidenceSource.RETAINED_CONTEXT,
                contribution.evidence().flowPath(),
                List.of()
            );
            result.add(new GroupParameterContribution(contribution.finding(), "outputLength", snapshotEvidence, ""));
        }
        return result;
    }

    @Override
    public Optional<ContextRelationshipEvidence> matchContextRelation(
        CryptoFinding finding,
        CryptoFinding activeContextFinding,
        AlleRioContextRelation relation
    ) {
        // A match is attempted only for the receiver slot, and only when an active context finding
        // exists.
        if (activeContextFinding == null || !"receiver".equals(relation.slot())) return Optional.empty();
        String findingKey = finding.catalogEvidence().catalogApiKey();
        String activeKey = activeContextFinding.catalogEvidence().catalogApiKey();
        // A copy over a context created by createHash is the only case that yields snapshot
        // evidence.
        boolean matches =
            "javascript:crypto:node.crypto.Hash.copy".equals(findingKey)
                && "javascript:crypto:node.crypto.createHash".equals(activeKey);
        return matches ? Optional.of(ContextRelationshipEvidence.snapshot()) : Optional.empty();
    }
}
