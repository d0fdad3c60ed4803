/*
 * Each test builds metavariable validation rules and a finding, then checks what
 * FindingFilter.validate returns: null when the finding passes, or a failure message naming the
 * rule type and the metavariable. The tests expect a rule to be found by the finding's full
 * check_id first and by its last dotted segment otherwise. They cover the regex, numeric
 * comparison and string length rule types, and the messages for a missing metavariable or an
 * unknown type. Helpers at the end build the rules and findings, with every finding field fixed
 * except the check_id and the metavariables.
 */
package allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.validation.model.MetavariableValidationRule;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.ParsedAlleRioFinding;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FindingFilterTest {

    /**
     * The last dotted segment here is "weak-rsa", so rules keyed "weak-rsa" reach this id only
     * through the base-name fallback.
     */
    private static final String CHECK_ID = "postq-pqc-rules.java.weak-rsa";

    @Test
    void looksUpRuleByExactIdThenByLastDottedSegment() {
        FindingFilter filter = new FindingFilter(List.of(
                regexRule(CHECK_ID, "EXACT"),
                regexRule("weak-rsa", "BASE")));

        // the exact check_id rule wins over the base-name rule
        assertNull(filter.validate(finding(CHECK_ID, Map.of("$X", "EXACT"))));
        // "BASE" fails the exact rule's pattern, which shows that the base-name rule is not also
        // tried once an exact rule exists.
        assertEquals("Regex validation failed for $X", filter.validate(finding(CHECK_ID, Map.of("$X", "BASE"))));
        // another check_id with the same last segment falls back to the base-name rule
        assertNull(filter.validate(finding("postq-pqc-rules.python.weak-rsa", Map.of("$X", "BASE"))));
        assertEquals("Regex validation failed for $X",
                filter.validate(finding("postq-pqc-rules.python.weak-rsa", Map.of("$X", "EXACT"))));
        // no rule at all: the finding passes
        assertNull(filter.validate(finding("postq-pqc-rules.java.weak-des", Map.of())));
    }

    @Test
    void repeatedRuleIdKeepsTheLastRule() {
        // Two rules share the id "weak-rsa", and the expected results show that the later rule in
        // the list replaces the earlier one.
        FindingFilter filter = new FindingFilter(List.of(regexRule("weak-rsa", "FIRST"), regexRule("weak-rsa", "LAST")));

        assertNull(filter.validate(finding(CHECK_ID, Map.of("$X", "LAST"))));
        assertEquals("Regex validation failed for $X", filter.validate(finding(CHECK_ID, Map.of("$X", "FIRST"))));
    }

    /**
     * Each row gives an operator, the values expected to pass against the threshold 2048, and the
     * values expected to fail, separated by spaces; for example "<,2047,2048 2049" means 2047
     * passes and both 2048 and 2049 fail.
     */
    @ParameterizedTest
    @CsvSource({"<,2047,2048 2049", "<=,2047 2048,2049", ">,2049,2047 2048", ">=,2048 2049,2047",
            "==,2048,2047 2049", "!=,2047 2049,2048"})
    void numericComparisonAppliesOperatorAgainstThreshold(String operator, String passing, String failing) {
        FindingFilter filter = new FindingFilter(List.of(numericRule(operator)));

        for (String value : passing.split(" ")) {
            // The value is passed as the assertion message, so a failing row names the value that
            // broke it.
            assertNull(filter.validate(finding(CHECK_ID, Map.of("$BITS", value))), value);
        }
        for (String value : failing.split(" ")) {
            assertEquals("Numeric validation failed for $BITS",
                    filter.validate(finding(CHECK_ID, Map.of("$BITS", value))), value);
        }
    }

    @Test
    void numericComparisonNeedsAPlainDigitValue() {
        FindingFilter filter = new FindingFilter(List.of(numericRule(">=")));
        String missing = "Required numeric metavariable was not found: $BITS";

        assertEquals(missing, filter.validate(finding(CHECK_ID, Map.of())));
        // Negative, hex, decimal and space-padded forms all give the not-found message instead of
        // a comparison failure, even though 4096 itself would satisfy >= 2048.
        for (String value : List.of("-4096", "0x1000", "4096.0", " 4096")) {
            assertEquals(missing, filter.validate(finding(CHECK_ID, Map.of("$BITS", value))), value);
        }
    }

    @Test
    void stringLengthMeasuresOnlyByteLiteralsShorterThanMinLength() {
        // The sixth argument, 4, is the length limit this test measures against.
        FindingFilter filter = new FindingFilter(List.of(
                new MetavariableValidationRule("weak-rsa", "string_length", "$KEY", null, null, 4, null)));
        String failed = "String length validation failed for $KEY";

        // A byte literal with 3 characters inside its quotes is under the limit of 4 and passes,
        // in double or single quotes.
        assertNull(filter.validate(finding(CHECK_ID, Map.of("$KEY", "b\"abc\""))));
        assertNull(filter.validate(finding(CHECK_ID, Map.of("$KEY", "b'abc'"))));
        // Four characters reaches the limit and fails; a plain string literal without the b prefix
        // fails even at 3 characters.
        assertEquals(failed, filter.validate(finding(CHECK_ID, Map.of("$KEY", "b\"abcd\""))));
        assertEquals(failed, filter.validate(finding(CHECK_ID, Map.of("$KEY", "\"abc\""))));
        assertEquals("Required string metavariable was not found: $KEY", filter.validate(finding(CHECK_ID, Map.of())));
    }

    @Test
    void regexMustMatchTheWholeValue() {
        // The value "AES/ECB" contains the match "AES" but still fails, and a missing metavariable
        // gives the same regex message instead of a not-found one.
        FindingFilter filter = new FindingFilter(List.of(regexRule("weak-rsa", "AES(128)?")));
        String failed = "Regex validation failed for $X";

        assertNull(filter.validate(finding(CHECK_ID, Map.of("$X", "AES128"))));
        assertEquals(failed, filter.validate(finding(CHECK_ID, Map.of("$X", "AES/ECB"))));
        assertEquals(failed, filter.validate(finding(CHECK_ID, Map.of())));
    }

    @Test
    void unknownOperatorOrRuleTypeRejects() {
        // "=>" is not a recognized operator, and the expected result is an ordinary numeric
        // failure, not an exception.
        assertEquals("Numeric validation failed for $BITS", new FindingFilter(List.of(numericRule("=>")))
                .validate(finding(CHECK_ID, Map.of("$BITS", "2048"))));
        assertEquals("Unknown validation rule type: length", new FindingFilter(List.of(
                new MetavariableValidationRule("weak-rsa", "length", "$X", null, null, null, null)))
                .validate(finding(CHECK_ID, Map.of("$X", "1"))));
    }

    private static MetavariableValidationRule regexRule(String ruleId, String regex) {
        // The arguments are, in order, the rule id, the type, the metavariable, the operator, the
        // threshold, the length limit and the regex; unused ones are null.
        return new MetavariableValidationRule(ruleId, "regex_match", "$X", null, null, null, regex);
    }

    private static MetavariableValidationRule numericRule(String operator) {
        return new MetavariableValidationRule("weak-rsa", "numeric_comparison", "$BITS", operator, 2048, null, null);
    }

    /**
     * Only the check_id and the metavariables vary between tests; the other arguments are fixed
     * values.
     */
    private static ParsedAlleRioFinding finding(String ruleId, Map<String, String> metavariables) {
        return new ParsedAlleRioFinding(ruleId, "src/A.java", 3, null, "KEY_GENERATION", "RSA",
                "CRYPTO_OPERATION", "NONE", "jca", Map.of(), Map.of(), metavariables,
                false, null, null, null, null, null);
    }
}
