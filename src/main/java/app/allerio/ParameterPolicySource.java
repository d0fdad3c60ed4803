/*
 * Supplies the list of parameter policy rules to consumers.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterPolicyRule;

import java.util.List;

public interface ParameterPolicySource {
    List<ParameterPolicyRule> parameterPolicyRules();
}
