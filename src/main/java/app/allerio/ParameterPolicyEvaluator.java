/*
 * Adds minimum-value assessments to each parameter of a finding and raises the risk signals of
 * rules that fail. A rule applies when the parameter name is among its names and the finding's
 * operation is among its operations. The finding's algorithm parameter must also contain one of
 * the rule's algorithms. An empty operation or algorithm list matches anything. Only resolved
 * whole-number values are assessed, and the finding is rebuilt with the new evidence map and
 * signal list.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterPolicyRule;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterPolicyAssessment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks resolved numeric parameter values against minimum thresholds of the parameter-policy rules.
 */
public final class ParameterPolicyEvaluator {

  /**
   * Also searched by findRule to map a failed assessment back to its risk signal.
   */
  private final List<ParameterPolicyRule> rules;

  public ParameterPolicyEvaluator(List<ParameterPolicyRule> rules) {
    this.rules = List.copyOf(rules);
  }

  /**
   * The LinkedHashMap keeps the finding's parameter order. Every parameter is carried over, with
   * an empty assessment list when nothing applies or the value does not parse.
   */
  public final CryptoFinding evaluate(CryptoFinding finding) {
    Map<String, ParameterEvidence> evidence = new LinkedHashMap<>();
    var riskSignals = new ArrayList<>(finding.riskSignals());
    for (var entry : finding.parameterEvidence().entrySet()) {
      var assessments = assessParameter(entry.getKey(), entry.getValue(), finding);
      evidence.put(entry.getKey(), entry.getValue().withPolicyAssessments(assessments));
      addRiskSignals(assessments, riskSignals);
    }
    return finding.withParameterEvidenceAndRiskSignals(evidence, riskSignals);
  }

  private List<ParameterPolicyAssessment> assessParameter(
    String name,
    ParameterEvidence evidence,
    CryptoFinding finding
  ) {
    var assessments = new ArrayList<ParameterPolicyAssessment>();
    // An unresolved or unparsable value skips all rules, so the parameter neither passes nor fails
    // any of them.
    var value = parseNumericValue(evidence);
    if (value == null) {
      return assessments;
    }
    for (var rule : rules) {
      if (matchesRule(rule, name, finding)) {
        assessments.add(toAssessment(rule, value));
      }
    }
    return assessments;
  }

  private static boolean matchesRule(
    ParameterPolicyRule rule,
    String name,
    CryptoFinding finding
  ) {
    if (!hasParameterName(rule.parameterNames(), name)) {
      return false;
    }
    if (!rule.operations().isEmpty() && !matchesOperation(rule.operations(), finding.operation())) {
      return false;
    }
    return matchesAlgorithm(
      rule.algorithms(), finding.parameters().get("algorithm"));
  }

  private static boolean matchesAlgorithm(
    List<String> algorithms,
    String algorithm
  ) {
    if (algorithms.isEmpty()) {
      return true;
    }
    if (algorithm == null || algorithm.isBlank()) {
      return false;
    }
    // Matching is a case-insensitive substring test, so an expected "rsa" covers an algorithm of
    // "RSA/ECB/PKCS1Padding".
    var normalized = algorithm.toUpperCase();
    for (var expected : algorithms) {
      if (normalized.contains(expected.toUpperCase())) {
        return true;
      }
    }
    return false;
  }

  private static ParameterPolicyAssessment toAssessment(
    ParameterPolicyRule rule,
    long value
  ) {
    // The minimum is inclusive: 2048 passes a minimum of 2048, while 1024 fails it.
    var passed = value >= rule.minimum();
    return new ParameterPolicyAssessment(
      rule.id(),
      passed,
      value,
      rule.expected(),
      rule.message(),
      rule.remediation());
  }

  private static Long parseNumericValue(ParameterEvidence evidence) {
    if (evidence.resolution() != ParameterResolution.RESOLVED) {
      return null;
    }
    // Removes digit separators and one trailing L or l, so "2_048L" becomes 2048. Signs, hex and
    // decimals fail the digit check, and digit strings beyond the long range are caught and
    // treated as unparsed.
    var normalized = evidence.value()
      .replace("_", "")
      .replaceAll("[lL]$", "");
    if (!normalized.matches("\\d+")) {
      return null;
    }
    try {
      return Long.parseLong(normalized);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  private void addRiskSignals(
    List<ParameterPolicyAssessment> assessments,
    List<RiskSignal> riskSignals
  ) {
    for (var assessment : assessments) {
      if (assessment.passed()) {
        continue;
      }
      // Text that RiskSignal.fromText maps to null adds nothing, and a signal already on the list
      // is not repeated.
      var riskSignal = RiskSignal.fromText(findRule(assessment.ruleId()).riskSignal());
      if (riskSignal != null && !riskSignals.contains(riskSignal)) {
        riskSignals.add(riskSignal);
      }
    }
  }

  private ParameterPolicyRule findRule(String ruleId) {
    for (var rule : rules) {
      if (rule.id().equals(ruleId)) {
        return rule;
      }
    }
    throw new IllegalStateException("Parameter policy rule not found: " + ruleId);
  }

  private static boolean hasParameterName(List<String> names, String name) {
    for (var candidate : names) {
      // Parameter names are compared ignoring case.
      if (candidate.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  private static boolean matchesOperation(
    List<String> operations,
    CryptoOperation operation
  ) {
    for (var text : operations) {
      if (CryptoOperation.fromText(text) == operation) {
        return true;
      }
    }
    return false;
  }
}
