/*
 * Builds one ParameterPolicyEvaluator from the rules of a required policy source and runs it on
 * each finding. It returns the updated findings in input order as an unmodifiable list.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Applies the configured parameter-policy thresholds to each finding.
 */
public final class ParameterPolicyApplier {
  private final ParameterPolicyEvaluator evaluator;

  public ParameterPolicyApplier(ParameterPolicySource config) {
    // A null source fails here at construction rather than during a scan.
    this.evaluator = new ParameterPolicyEvaluator(Objects.requireNonNull(config)
      .parameterPolicyRules());
  }

  public final List<CryptoFinding> applyParameterPolicies(List<CryptoFinding> findings) {
    var completed = new ArrayList<CryptoFinding>();
    for (var finding : findings) {
      completed.add(evaluator.evaluate(finding));
    }
    return List.copyOf(completed);
  }
}
