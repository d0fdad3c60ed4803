/*
 * Decides whether a source finding violates a FIPS rule from a supplied list. assess first keeps
 * only the rules that are active, inside their effective date window, and match the finding's
 * algorithm, operation and purpose. It then evaluates those rules in list order and returns on the
 * first MATCH. A rule that cannot yet be decided adds its reasons to an unresolved list and does
 * not stop the loop. Such a rule has an unknown purpose or variant, too little evidence, or
 * missing condition evidence. The Clock fixes which day counts as today for the date window.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsViolationCondition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsViolationRule;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentContext;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates a source finding against the applicable FIPS violation rules and reports the first match.
 */
public final class FipsAssessor {
  private final CryptoValueNormalizer normalizer;
  /**
   * Read once per assess call to decide which rules are in force; the public constructor fixes it
   * to the UTC system clock.
   */
  private final Clock clock;

  public FipsAssessor(CryptoValueNormalizer normalizer) {
    this(normalizer, Clock.systemUTC());
  }

  private FipsAssessor(CryptoValueNormalizer normalizer, Clock clock) {
    this.normalizer = normalizer;
    this.clock = clock;
  }

  /**
   * On a match, returns the winning rule with the codes of every rule consulted up to and
   * including it. Otherwise the rule is null, and applicable says whether any rule passed the
   * filter. The result also carries the deduplicated unresolved reasons and all consulted codes.
   * For rules [A, B, C] with A unresolved and B matching, the result holds B and codes [A, B], and
   * C is never evaluated.
   */
  public final FipsAssessment assess(
    FipsSourceAssessmentContext context,
    List<FipsViolationRule> rules
  ) {
    var applicableRules = findApplicableRules(context, rules);
    var unresolvedReasons = new ArrayList<String>();
    var consultedRuleCodes = new ArrayList<String>();
    for (var rule : applicableRules) {
      consultedRuleCodes.add(rule.ruleCode());
      var ruleResult = evaluateRule(context, rule);
      // A match ends the search, so list order decides which rule is reported when several would
      // match, and reasons gathered from earlier unresolved rules are dropped.
      if (ruleResult.outcome == Outcome.MATCH) {
        return FipsAssessment.matched(rule, consultedRuleCodes);
      }
      if (ruleResult.outcome == Outcome.UNRESOLVED) {
        addUnique(unresolvedReasons, ruleResult.reasons);
      }
    }
    return new FipsAssessment(
      null, !applicableRules.isEmpty(), unresolvedReasons, consultedRuleCodes);
  }

  private List<FipsViolationRule> findApplicableRules(
    FipsSourceAssessmentContext context,
    List<FipsViolationRule> rules
  ) {
    var result = new ArrayList<FipsViolationRule>();
    // Taken once so every rule in one call is checked against the same day.
    var today = LocalDate.now(clock);
    for (var rule : rules) {
      // Algorithms are compared after normalization, operations by identity. An UNKNOWN context
      // purpose passes the purpose check here, so the rule is still evaluated and then reported as
      // unresolved.
      if ("ACTIVE".equals(rule.status())
        && algorithmMatches(rule.algorithm(), context.algorithm())
        && context.operation() == rule.operation()
        && matchesPurpose(rule, context)
        && withinEffectivePeriod(rule, today)) {
        result.add(rule);
      }
    }
    return result;
  }

  /**
   * Checks run in a fixed order: missing selectors, then variant, then evidence level, then
   * conditions. A rule whose evidence is too weak therefore returns only that reason, even if one
   * of its conditions would mismatch.
   */
  private RuleVerdict evaluateRule(
    FipsSourceAssessmentContext context,
    FipsViolationRule rule
  ) {
    var unresolvedSelectors = unresolvedSelectors(context, rule);
    if (!unresolvedSelectors.isEmpty()) {
      return RuleVerdict.unresolved(unresolvedSelectors);
    }
    if (!variantMatches(context, rule)) {
      return RuleVerdict.mismatch();
    }
    if (!context.evidenceLevel().satisfies(rule.minimumEvidenceLevel())) {
      return RuleVerdict.unresolved(List.of(
        "Evidence level " + rule.minimumEvidenceLevel().name()));
    }
    // A rule without conditions matches on selectors and evidence level alone.
    if (rule.conditions().isEmpty()) {
      return RuleVerdict.match();
    }
    var unresolvedReasons = new ArrayList<String>();
    // One MISMATCH rejects the whole rule at once, even after other conditions were unresolved;
    // only when none mismatch do the unresolved descriptions become the verdict.
    for (var condition : rule.conditions()) {
      var outcome = evaluateCondition(context, condition);
      if (outcome == Outcome.MISMATCH) {
        return RuleVerdict.mismatch();
      }
      if (outcome == Outcome.UNRESOLVED) {
        addUnique(unresolvedReasons, List.of(describeCondition(condition)));
      }
    }
    if (unresolvedReasons.isEmpty()) {
      return RuleVerdict.match();
    }
    return RuleVerdict.unresolved(unresolvedReasons);
  }

  private static boolean matchesPurpose(
    FipsViolationRule rule,
    FipsSourceAssessmentContext context
  ) {
    return context.purpose() == FipsPurpose.UNKNOWN
      || context.purpose() == rule.purpose();
  }

  /**
   * An UNKNOWN purpose always needs resolving, and a blank context variant needs it only when the
   * rule names a variant.
   */
  private static List<String> unresolvedSelectors(
    FipsSourceAssessmentContext context,
    FipsViolationRule rule
  ) {
    var result = new ArrayList<String>();
    if (context.purpose() == FipsPurpose.UNKNOWN) {
      result.add("Resolved FIPS security purpose");
    }
    if (!rule.variant().isBlank() && context.variant().isBlank()) {
      result.add("Resolved algorithm variant");
    }
    return result;
  }

  /**
   * A blank variant on either side counts as a match; a blank context against a named rule variant
   * has already been returned as unresolved before this runs.
   */
  private boolean variantMatches(
    FipsSourceAssessmentContext context,
    FipsViolationRule rule
  ) {
    if (rule.variant().isBlank() || context.variant().isBlank()) {
      return true;
    }
    return normalizer.normalizeToken(rule.variant()).equals(
      normalizer.normalizeToken(context.variant()));
  }

  /**
   * A condition with a numeric value is compared numerically, otherwise as text. Evidence that is
   * blank, or not a plain decimal number, leaves the condition UNRESOLVED rather than failing it.
   */
  private int evaluateCondition(
    FipsSourceAssessmentContext context,
    FipsViolationCondition condition
  ) {
    if (condition.valueNumber() != null) {
      var actualNumber = numericEvidence(context, condition.attribute());
      if (actualNumber == null) {
        return Outcome.UNRESOLVED;
      }
      return compareNumeric(
        actualNumber, condition.operator(), condition.valueNumber());
    }
    var actual = context.evidenceValue(condition.attribute());
    if (actual.isBlank()) {
      return Outcome.UNRESOLVED;
    }
    return compareText(actual, condition.operator(), condition.valueString());
  }

  /**
   * After trimming, only an optional minus sign, digits and an optional fractional part are
   * accepted. So " 112 " and "-3.5" parse, while "1e3", "0x70" or "112 bits" yield null.
   */
  private static BigDecimal numericEvidence(
    FipsSourceAssessmentContext context,
    String attribute
  ) {
    var rawValue = context.evidenceValue(attribute);
    if (rawValue == null || !rawValue.trim().matches(
      "-?[0-9]+(?:\\.[0-9]+)?")) {
      return null;
    }
    return new BigDecimal(rawValue.trim());
  }

  /**
   * BigDecimal.compareTo ignores scale, so 2.0 EQ 2 matches. With actual 112, GTE and 128 the
   * comparison is negative and the outcome is MISMATCH. Any other operator throws.
   */
  private static int compareNumeric(
    BigDecimal actualValue,
    String operator,
    BigDecimal comparisonValue
  ) {
    var comparison = actualValue.compareTo(comparisonValue);
    return switch (operator) {
      case "EQ" -> toOutcome(comparison == 0);
      case "NE" -> toOutcome(comparison != 0);
      case "GT" -> toOutcome(comparison > 0);
      case "GTE" -> toOutcome(comparison >= 0);
      case "LT" -> toOutcome(comparison < 0);
      case "LTE" -> toOutcome(comparison <= 0);
      default -> throw new IllegalStateException(
        "Unsupported FIPS numeric operator: " + operator);
    };
  }

  private int compareText(
    String actualValue,
    String operator,
    String expectedValue
  ) {
    var normalizedActual = normalizer.normalizeToken(actualValue);
    var normalizedExpected = normalizer.normalizeToken(expectedValue);
    var matched = normalizedActual.equals(normalizedExpected);
    if ("EQ".equals(operator)) {
      return toOutcome(matched);
    }
    if ("NE".equals(operator)) {
      return toOutcome(!matched);
    }
    throw new IllegalStateException("Unsupported FIPS text operator: " + operator);
  }

  /**
   * Normalized tokens must be equal, except for two rule algorithms. A rule for exactly RSA or
   * SHA1 also matches any source whose normalized token contains that text, so a source normalized
   * to RSAOAEP falls under an RSA rule.
   */
  private boolean algorithmMatches(
    String ruleAlgorithm,
    String sourceAlgorithm
  ) {
    var normalizedRule = normalizer.normalizeToken(ruleAlgorithm);
    var normalizedSource = normalizer.normalizeToken(sourceAlgorithm);
    return normalizedRule.equals(normalizedSource)
      || ("RSA".equals(normalizedRule) && normalizedSource.contains("RSA"))
      || ("SHA1".equals(normalizedRule) && normalizedSource.contains("SHA1"));
  }

  /**
   * Both bounds are inclusive, so a rule is in force on its first and last day; a null or blank
   * bound leaves that side open.
   */
  private static boolean withinEffectivePeriod(
    FipsViolationRule rule,
    LocalDate today
  ) {
    var effectiveFrom = parseDate(rule.effectiveFrom());
    var effectiveTo = parseDate(rule.effectiveTo());
    return (effectiveFrom == null || !today.isBefore(effectiveFrom))
      && (effectiveTo == null || !today.isAfter(effectiveTo));
  }

  /**
   * Text that LocalDate.parse rejects throws DateTimeParseException, which propagates out of
   * assess.
   */
  private static LocalDate parseDate(String value) {
    return value == null || value.isBlank() ? null : LocalDate.parse(value);
  }

  /**
   * Builds the reason for an unresolved condition; with a unit set, the unit follows the attribute
   * in parentheses.
   */
  private static String describeCondition(
    FipsViolationCondition condition
  ) {
    if (condition.unit().isBlank()) {
      return "Resolved " + condition.attribute();
    }
    return "Resolved " + condition.attribute() + " (" + condition.unit() + ')';
  }

  private static int toOutcome(boolean matched) {
    return matched ? Outcome.MATCH : Outcome.MISMATCH;
  }

  /**
   * Keeps first-seen order and skips repeats, so several rules lacking the same purpose give one
   * reason.
   */
  private static void addUnique(List<String> target, List<String> values) {
    for (var value : values) {
      if (!target.contains(value)) {
        target.add(value);
      }
    }
  }

  static final class Outcome {
    static final int MATCH = 1;
    static final int MISMATCH = 2;
    static final int UNRESOLVED = 3;

    private Outcome() {
    }
  }

  /**
   * Result of one rule; reasons are non-empty only for UNRESOLVED and are copied so later edits to
   * the caller's list do not reach them.
   */
  static final class RuleVerdict {
    final int outcome;
    final List<String> reasons;

    private RuleVerdict(int outcome, List<String> reasons) {
      this.outcome = outcome;
      this.reasons = reasons;
    }

    static RuleVerdict match() {
      return new RuleVerdict(Outcome.MATCH, List.of());
    }

    static RuleVerdict mismatch() {
      return new RuleVerdict(Outcome.MISMATCH, List.of());
    }

    static RuleVerdict unresolved(List<String> reasons) {
      return new RuleVerdict(Outcome.UNRESOLVED, List.copyOf(reasons));
    }
  }

  /**
   * Outcome of assess; both lists are copied on construction and rule stays null unless a rule
   * matched.
   */
  public static final class FipsAssessment {
    final FipsViolationRule rule;
    final boolean applicable;
    final List<String> reasons;
    private final List<String> ruleCodes;

    FipsAssessment(
      FipsViolationRule rule,
      boolean applicable,
      List<String> reasons,
      List<String> ruleCodes
    ) {
      this.rule = rule;
      this.applicable = applicable;
      this.reasons = List.copyOf(reasons);
      this.ruleCodes = List.copyOf(ruleCodes);
    }

    static FipsAssessment matched(
      FipsViolationRule rule,
      List<String> ruleCodes
    ) {
      return new FipsAssessment(rule, true, List.of(), ruleCodes);
    }
  }
}
