/*
 * Assigns a quantum risk to each finding along one of three paths. A finding with algorithm
 * metadata takes the metadata's risk, unless the first active catalog quantum rule whose
 * conditions all hold replaces it. Otherwise an authorized catalog hint is used, if it names a
 * known risk and no explicit algorithm or transformation parameter overrides it. Every other
 * finding becomes UNKNOWN, with manual assessment required and a reason saying what was missing.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.quantum.model.AlgorithmQuantumRuleCondition;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class QuantumRiskClassifier {
  private final AlgorithmReferenceCatalog catalog;

  /**
   * Uses a catalog built from an empty map.
   */
  public QuantumRiskClassifier() {
    this(AlgorithmReferenceCatalog.of(Map.of()));
  }

  public QuantumRiskClassifier(AlgorithmReferenceCatalog catalog) {
    this.catalog = Objects.requireNonNull(catalog);
  }

  public final List<CryptoFinding> classifyAll(List<CryptoFinding> findings) {
    var completed = new ArrayList<CryptoFinding>();
    for (var finding : findings) {
      completed.add(classify(finding));
    }
    return List.copyOf(completed);
  }

  /**
   * Earlier unresolved notes are dropped here because the algorithm is now known; manual
   * assessment stays required only if other reasons remain.
   */
  private CryptoFinding classify(CryptoFinding finding) {
    if (finding.algorithmMetadata() != null) {
      var baseRisk = parseRisk(finding.algorithmMetadata().quantumRisk());
      var reasons = withoutUnresolvedNotes(finding.manualAssessmentReasons());
      return finding.withQuantumAssessment(applyQuantumRules(finding, baseRisk),
        !reasons.isEmpty(), reasons);
    }
    QuantumRisk catalogRisk = catalogRisk(finding);
    // An override means the algorithm value came from neither catalog defaults nor rule metadata,
    // so the hint is set aside and the finding goes down the unresolved path.
    if (catalogRisk != null && !hasParameterOverride(finding)) {
      return finding.withQuantumAssessment(catalogRisk, finding.manualAssessmentRequired(),
        finding.manualAssessmentReasons());
    }
    var reasons = new ArrayList<>(finding.manualAssessmentReasons());
    var unresolvedValue = unresolvedValue(finding);
    // Both message prefixes must stay in step with isUnresolvedNote, which strips them on a later
    // pass with metadata. The contains check stops reruns from adding the same message twice.
    var message = unresolvedValue == null || unresolvedValue.isBlank()
      ? "Quantum risk is unresolved because no algorithm or transformation was identified."
      : "Quantum risk is unresolved because explicit algorithm or transformation '"
      + unresolvedValue + "' is not recognized by the reference catalog.";
    if (!reasons.contains(message)) {
      reasons.add(message);
    }
    return finding.withQuantumAssessment(QuantumRisk.UNKNOWN, true, reasons);
  }

  /**
   * Returns null rather than UNKNOWN when there is no authorized hint or it parses to UNKNOWN, so
   * classify falls through to the unresolved path.
   */
  private static QuantumRisk catalogRisk(CryptoFinding finding) {
    if (!finding.catalogEvidence().hasAuthorizedQuantumRiskHint()) {
      return null;
    }
    var risk = parseRisk(finding.catalogEvidence().quantumRiskHint());
    return risk == QuantumRisk.UNKNOWN ? null : risk;
  }

  private static boolean hasParameterOverride(CryptoFinding finding) {
    var evidence = algorithmEvidence(finding);
    return evidence != null
      && evidence.origin() != ParameterOrigin.CATALOG_DEFAULT
      && evidence.origin() != ParameterOrigin.RULE_METADATA
      && !evidence.value().isBlank();
  }

  private static String unresolvedValue(CryptoFinding finding) {
    var evidence = algorithmEvidence(finding);
    return evidence == null ? "" : evidence.value();
  }

  /**
   * The algorithm parameter wins; transformation is looked up only when no algorithm key exists.
   */
  private static ParameterEvidence algorithmEvidence(CryptoFinding finding) {
    var evidence = findParameterEvidence(finding, "algorithm");
    return evidence == null ? findParameterEvidence(finding, "transformation") : evidence;
  }

  /**
   * Rules are fetched by the upper-cased metadata name and tried in the order returned; without a
   * matching active rule the metadata risk stands.
   */
  private QuantumRisk applyQuantumRules(CryptoFinding finding, QuantumRisk baseRisk) {
    var algorithmName = finding.algorithmMetadata().name().toUpperCase(Locale.ROOT);
    for (var rule : catalog.quantumRules(algorithmName)) {
      if (rule.active() && conditionsMatch(finding, rule.conditions())) {
        return rule.selectedRisk();
      }
    }
    return baseRisk;
  }

  private static boolean conditionsMatch(
    CryptoFinding finding,
    List<AlgorithmQuantumRuleCondition> conditions
  ) {
    // A rule with no conditions never matches, so it cannot override the base risk
    // unconditionally.
    if (conditions.isEmpty()) {
      return false;
    }
    for (var condition : conditions) {
      var evidence = findParameterEvidence(
        finding, condition.parameterName());
      // Each condition needs resolved evidence for its parameter that satisfies the comparison;
      // one failure rejects the rule.
      if (evidence == null || evidence.resolution() != ParameterResolution.RESOLVED
        || !compareValue(evidence.value(), condition)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Keys are compared ignoring case, and the first hit in the map's iteration order is returned.
   */
  private static ParameterEvidence findParameterEvidence(
    CryptoFinding finding,
    String parameterName
  ) {
    for (var entry : finding.parameterEvidence().entrySet()) {
      if (entry.getKey().equalsIgnoreCase(parameterName)) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static boolean compareValue(
    String actual,
    AlgorithmQuantumRuleCondition condition
  ) {
    // EQ and NE compare text ignoring case. Other operators compare as BigDecimal, so "1024" LT
    // "2048" is true. A non-numeric side or an unrecognized operator gives false.
    if ("EQ".equals(condition.operator())) {
      return actual.equalsIgnoreCase(condition.comparisonValue());
    }
    if ("NE".equals(condition.operator())) {
      return !actual.equalsIgnoreCase(condition.comparisonValue());
    }
    try {
      var comparison = new BigDecimal(actual).compareTo(
        new BigDecimal(condition.comparisonValue()));
      return "LT".equals(condition.operator()) && comparison < 0
        || "LTE".equals(condition.operator()) && comparison <= 0
        || "GTE".equals(condition.operator()) && comparison >= 0
        || "GT".equals(condition.operator()) && comparison > 0;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * Trims and upper-cases before valueOf, so a QuantumRisk constant spelled in any case parses;
   * null, blank or unknown text yields UNKNOWN.
   */
  private static QuantumRisk parseRisk(String value) {
    if (value == null || value.isBlank()) {
      return QuantumRisk.UNKNOWN;
    }
    try {
      return QuantumRisk.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return QuantumRisk.UNKNOWN;
    }
  }

  private static List<String> withoutUnresolvedNotes(List<String> reasons) {
    var kept = new ArrayList<String>();
    for (var reason : reasons) {
      if (!isUnresolvedNote(reason)) {
        kept.add(reason);
      }
    }
    return List.copyOf(kept);
  }

  /**
   * Compares case-insensitively against the fixed start of the two messages built in classify, so
   * the quoted value that follows does not matter.
   */
  private static boolean isUnresolvedNote(String reason) {
    var normalized = reason.toLowerCase(Locale.ROOT);
    return normalized.startsWith(
        "quantum risk is unresolved because no algorithm or transformation")
      || normalized.startsWith(
        "quantum risk is unresolved because explicit algorithm or transformation");
  }
}
