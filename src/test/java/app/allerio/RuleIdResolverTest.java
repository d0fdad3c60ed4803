/*
 * Checks how resolveRuleId turns a dotted engine rule id and a file path into mode:language:name.
 * The language is taken from a segment of the id, or else from the file extension, or is unknown.
 * extractRuleName keeps only the last dotted segment.
 */
package app.allerio;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RuleIdResolverTest {

    private final RuleIdResolver resolver = new RuleIdResolver();

    @Test
    void languageSegmentOfThePrefixWinsOverTheFileExtension() {
        // The prefix names python, so the .java file does not decide the language.
        assertEquals("normal:python:weak-md5",
                resolver.resolveRuleId("postq-pqc-rules.python.weak-md5", "src/Main.java"));
    }

    @Test
    void languageFallsBackToTheFileExtensionWhenThePrefixNamesNone() {
        // Extension matching ignores case, so .GO gives go.
        assertEquals("normal:go:weak-rsa", resolver.resolveRuleId("custom.rules.weak-rsa", "cmd/Main.GO"));
        // cobol is not accepted as a language segment, so the .py extension decides.
        assertEquals("normal:python:weak-rsa", resolver.resolveRuleId("postq-pqc-rules.cobol.weak-rsa", "a.py"));
        assertEquals("normal:rust:weak-rsa", resolver.resolveRuleId("postq-pqc-rules.weak-rsa", "lib.rs"));
    }

    @Test
    void languageIsUnknownWhenNeitherPrefixNorFileNamesOne() {
        // A name with no dot and a file with no extension give unknown, and a null path gives the
        // same.
        assertEquals("normal:unknown:weak-rsa", resolver.resolveRuleId("weak-rsa", "Makefile"));
        assertEquals("normal:unknown:weak-rsa", resolver.resolveRuleId("weak-rsa", null));
    }

    @Test
    void ruleIdIsTheTextAfterTheLastDot() {
        assertEquals("normal:java:weak-rsa",
                resolver.resolveRuleId("postq-pqc-rules.java.jca.cipher.weak-rsa", "A.java"));
        assertEquals("weak-rsa", RuleIdResolver.extractRuleName("normal:java:weak-rsa"));
        // a trailing dot leaves nothing after it, so the whole id is kept
        assertEquals("rules.", RuleIdResolver.extractRuleName("rules."));
    }

    @Test
    void deepScanningPrefixSelectsDeepMode() {
        // The -deep-scanning prefix gives mode deep, and the go segment wins over the .java file.
        assertEquals("deep:go:weak-des",
                resolver.resolveRuleId("postq-pqc-rules-deep-scanning.go.weak-des", "a.java"));
    }

    @Test
    void resolvedIdsPassThroughAndBlankIdsGiveEmpty() {
        // An id already in mode:language:name form comes back unchanged, whatever the file.
        assertEquals("normal:java:weak-rsa", resolver.resolveRuleId("normal:java:weak-rsa", "a.py"));
        assertEquals("deep:go:weak-des", resolver.resolveRuleId("deep:go:weak-des", "a.py"));
        // Whitespace-only and null ids both yield an empty string.
        assertEquals("", resolver.resolveRuleId(" ", "a.py"));
        assertEquals("", resolver.resolveRuleId(null, "a.py"));
    }
}
