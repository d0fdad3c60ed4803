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

  public ParameterPolicyApplier(ScanConfig config) {
    // The config must also implement ParameterRuleProvider; otherwise the cast throws
    // ClassCastException at construction.
    this.evaluator = new ParameterPolicyEvaluator(((ParameterRuleProvider) Objects.requireNonNull(config))
      .parameterPolicyRules());
  }

  /**
   * Each finding is rebuilt by the evaluator; order is kept and the returned list is unmodifiable.
   */
  public final List<CryptoFinding> applyParameterPolicies(List<CryptoFinding> findings) {
    var completed = new ArrayList<CryptoFinding>();
    for (var finding : findings) {
      completed.add(evaluator.evaluate(finding));
    }
    return List.copyOf(completed);
  }
}
