package allerio;

import app.allerio.RuleIdResolver;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.validation.model.MetavariableValidationRule;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.ParsedAlleRioFinding;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RejectedAlleRioFinding;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class FindingFilter {
    private final Map<String, MetavariableValidationRule> rulesById;
    private final RuleIdResolver ruleIdResolver = new RuleIdResolver();

    /**
     * A repeated rule id keeps the last rule given.
     */
    public FindingFilter(List<MetavariableValidationRule> rules) {
        this.rulesById = new LinkedHashMap<>();
        for (MetavariableValidationRule rule : rules) {
            this.rulesById.put(rule.ruleId(), rule);
        }
    }

    /**
     * Returns null when the finding passes or has no rule, and otherwise a rejection reason.
     */
    public final String validate(ParsedAlleRioFinding finding) {
        String ruleId = finding.ruleId();
        MetavariableValidationRule rule = rulesById.get(ruleId);
        if (rule == null) {
            // The exact id is tried first, then the extracted base name.
            String baseName = ruleIdResolver.extractRuleName(ruleId);
            rule = rulesById.get(baseName);
        }
        if (rule == null) {
            return null;
        }
        Map<String, String> metavariables = finding.metavariables();
        String value = metavariables.get(rule.metavar());
        if ("numeric_comparison".equals(rule.type())) {
            // Only plain digit strings qualify, so signs, decimals and hex are rejected, and so is
            // a digit string too large for int.
            if (value == null || !value.matches("\\d+")) {
                return "Required numeric metavariable was not found: " + rule.metavar();
            }
            int number;
            try {
                number = Integer.parseInt(value);
            } catch (NumberFormatException tooLarge) {
                return "Numeric metavariable is out of range: " + rule.metavar();
            }
            int threshold = rule.threshold();
            String operator = rule.operator();
            boolean satisfied;
            if ("<".equals(operator)) {
                satisfied = number < threshold;
            } else if ("<=".equals(operator)) {
                satisfied = number <= threshold;
            } else if (">".equals(operator)) {
                satisfied = number > threshold;
            } else if (">=".equals(operator)) {
                satisfied = number >= threshold;
            } else if ("==".equals(operator)) {
                satisfied = number == threshold;
            } else if ("!=".equals(operator)) {
                satisfied = number != threshold;
            } else {
                // An unknown operator always fails the check.
                satisfied = false;
            }
            if (satisfied) {
                return null;
            }
            return "Numeric validation failed for " + rule.metavar();
        } else if ("string_length".equals(rule.type())) {
            if (value == null) {
                return "Required string metavariable was not found: " + rule.metavar();
            }
            String content = null;
            // Only b"..." or b'...' literals are measured; any other form fails.
            if (value.length() >= 3 && value.startsWith("b\"") && value.endsWith("\"")) {
                content = value.substring(2, value.length() - 1);
            } else if (value.length() >= 3 && value.startsWith("b'") && value.endsWith("'")) {
                content = value.substring(2, value.length() - 1);
            }
            // The check passes only when the byte literal is shorter than minLength; a length
            // equal to it fails.
            if (content != null && content.length() < rule.minLength().intValue()) {
                return null;
            }
            return "String length validation failed for " + rule.metavar();
        } else if ("regex_match".equals(rule.type())) {
            // The whole value must match, and the pattern is compiled on each call.
            if (value != null && Pattern.compile(rule.regex()).matcher(value).matches()) {
                return null;
            }
            return "Regex validation failed for " + rule.metavar();
        } else {
            return "Unknown validation rule type: " + rule.type();
        }
    }

    public static final class ValidationResult {
        public final List<ParsedAlleRioFinding> acceptedFindings;
        public final List<RejectedAlleRioFinding> rejectedFindings;

        @ConstructorProperties({ "acceptedFindings", "rejectedFindings" })
        public ValidationResult(List<ParsedAlleRioFinding> acceptedFindings, List<RejectedAlleRioFinding> rejectedFindings) {
            // Copying makes both lists immutable, and a null list or null element throws.
            List<ParsedAlleRioFinding> copiedAccepted = List.copyOf(acceptedFindings);
            List<RejectedAlleRioFinding> copiedRejected = List.copyOf(rejectedFindings);
            this.acceptedFindings = copiedAccepted;
            this.rejectedFindings = copiedRejected;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            ValidationResult that = (ValidationResult) other;
            if (!Objects.equals(this.acceptedFindings, that.acceptedFindings)) return false;
            if (!Objects.equals(this.rejectedFindings, that.rejectedFindings)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(acceptedFindings, rejectedFindings);
        }

        @Override
        public final String toString() {
            return "ValidationResult[" +
                "acceptedFindings=" + acceptedFindings + ", " +
                "rejectedFindings=" + rejectedFindings + "]";
        }
    }
}
