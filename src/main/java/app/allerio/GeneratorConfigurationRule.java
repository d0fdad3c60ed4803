/*
 * Makes sure every KeyPairGenerator.initialize and KeyGenerator.init finding in a group has
 * keySize, params and random contributions. The existing contributions are kept, and for each of
 * these names with no usable contribution for that finding, an unresolved placeholder is appended.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;

public final class GeneratorConfigurationRule implements GroupingRule {
    private static final List<String> generatorInitApiKeys = List.of(
            "java:jca:java.security.KeyPairGenerator.initialize",
            "java:jca:javax.crypto.KeyGenerator.init"
    );
    private static final List<String> configurableParameterNames = List.of(
            "keySize", "params", "random"
    );

    @Override
    public String name() {
        return "java-generator-configuration";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        return group.findings().stream()
                .anyMatch(finding -> generatorInitApiKeys.contains(finding.catalogEvidence().catalogApiKey()));
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {
        // Starts from all incoming contributions, so this rule only adds entries.
        List<GroupParameterContribution> refined = new ArrayList<>(contributions);
        for (CryptoFinding finding : group.findings()) {
            if (!generatorInitApiKeys.contains(finding.catalogEvidence().catalogApiKey())) {
                continue;
            }
            // Parameters not captured on the init call are added as unresolved placeholders.
            for (String parameterName : configurableParameterNames) {
                // A contribution counts only if it belongs to this exact finding object, has this
                // name and is not MISSING; a MISSING entry stays in the list and a placeholder is
                // added next to it.
                boolean explicit = contributions.stream().anyMatch(contribution ->
                        contribution.finding() == finding
                                && parameterName.equals(contribution.parameterName())
                                && contribution.evidence().resolution()
                                != ParameterResolution.MISSING
                );
                if (!explicit) {
                    // The placeholder has no expression or value, LOW confidence, and is marked as
                    // retained group context.
                    ParameterEvidence missing = new ParameterEvidence(
                            "",
                            "",
                            ParameterResolution.DYNAMIC_OR_UNRESOLVED,
                            ConfidenceScore.LOW,
                            ParameterOrigin.GROUP_RESOLVED,
                            ParameterEvidenceSource.RETAINED_CONTEXT,
                            List.of(),
                            List.of()
                    );
                    refined.add(new GroupParameterContribution(
                            finding, parameterName, missing, ""
                    ));
                }
            }
        }
        return refined;
    }
}
