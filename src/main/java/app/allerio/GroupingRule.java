/*
 * Defines what every grouping rule provides: a name, a group filter and a refinement of parameter
 * contributions. It also offers two optional hooks, for context relations and for operation
 * classification, whose defaults return empty so a rule only overrides what it handles.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.List;
import java.util.Optional;

public interface GroupingRule {

    String name();

    boolean appliesTo(CryptoOperationGroup group);

    List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    );

    /**
     * Bietet einem Sprachpaket die Möglichkeit, fachlich bekannte Beziehungen
     * zwischen verbrauchenden Operationen und erzeugten Parametern abzubilden.
     */
    default Optional<ContextRelationshipEvidence>
    matchContextRelation(
            CryptoFinding targetFinding,
            CryptoFinding sourceFinding,
            AlleRioContextRelation relation
    ) {
        return Optional.empty();
    }
    /**
     * An empty result means no opinion. ContextOperationGrouper passes the scope's active context
     * finding here, or null when the finding has no context scope or no active context.
     */
    default Optional<CryptoOperation> classifyOperation(CryptoFinding finding, CryptoFinding contextFinding) {
        return Optional.empty();
    }
}
