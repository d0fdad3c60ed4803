/*
 * Builds JSON reports shaped like scanner output, with check_id, path, start and end positions,
 * and extra.metadata and extra.metavars, then feeds them to ReportFindingParser. The tests inspect
 * candidatesByPath, matchesCandidate, contextRelations and isCryptoFinding. trace() makes
 * OBJECT_SCOPE_TRACE results, where the $OBJ metavariable gives the traced object and the $SCOPE
 * metavariable gives the scope. crypto() makes CRYPTO_OPERATION results. base() supplies the
 * declaration, reference and allowed-call traces that together yield exactly one candidate, so
 * each scenario differs from it in one respect.
 */
package allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scenario in FILE, scope "f()" starting at 2:1: object "c" is declared at 3:12, referenced at
 * 3:12 and used by an allowed call spanning 4:5-4:30, which encloses the crypto finding.
 */
class ReportFindingParserTest {

    /**
     * Used only to create nodes; nothing is parsed from text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String FILE = "src/A.java";

    @Test
    void indexesSurvivingCandidateByPathAndMatchesOnlyCryptoNestedInItsCall() {
        ObjectNode nested = crypto("4:5-4:30");
        ObjectNode outside = crypto("6:1-6:20");
        ObjectNode otherFile = crypto("4:5-4:30");
        otherFile.put("path", "src/B.java");
        List<ObjectNode> results = base(nested);
        results.addAll(List.of(outside, otherFile));

        ReportFindingParser parser = new ReportFindingParser(report(results));

        // Only FILE is indexed, because src/B.java has a crypto result but none of the traces that
        // make a candidate.
        assertEquals(List.of(FILE), List.copyOf(parser.candidatesByPath.keySet()));
        ReportFindingParser.FindingCandidate candidate = parser.candidatesByPath.get(FILE).get(0);
        // The key is the scope content and its start position, a newline, and then the owner
        // object's content.
        assertEquals("f()@2:1\nc", candidate.target.toKey());
        assertTrue(parser.matchesCandidate(candidate, nested));
        assertFalse(parser.matchesCandidate(candidate, outside));
        assertFalse(parser.matchesCandidate(candidate, otherFile));
    }

    /**
     * Each scenario starts from the base traces, changes one thing, and expects no candidate to be
     * left.
     */
    static Stream<Arguments> candidateDroppers() {
        // The reason text becomes the test's display name through the "{0}" pattern below.
        return Stream.of(
                dropper("errors in the report", () -> {
                    ObjectNode report = report(base(crypto("4:5-4:30")));
                    // The report is otherwise the valid base case; only the errors array stops
                    // being empty.
                    report.putArray("errors").addObject().put("message", "boom");
                    return report;
                }),
                dropper("barrier trace on the owner", () -> report(base(crypto("4:5-4:30"),
                        trace("barrier", "5:5-5:10", "c", "5:5-5:6")))),
                dropper("file barrier in the same file", () -> report(base(crypto("4:5-4:30"),
                        trace("file_barrier", "8:1-8:9", "x", "8:1-8:2")))),
                dropper("second declaration at another position", () -> report(base(crypto("4:5-4:30"),
                        trace("construction", "6:5-6:40", "c", "6:5-6:6")))),
                dropper("trace with end before start", () -> report(base(crypto("4:5-4:30"),
                        trace("non_call_use", "5:9-5:1", "c", "5:9-5:10")))),
                dropper("no reference", () -> report(List.of(
                        trace("declaration", "3:5-3:40", "c", "3:12-3:13"),
                        trace("allowed", "4:5-4:30", "c", "4:5-4:6"),
                        crypto("4:5-4:30")))),
                dropper("reference at a position where the owner is never used", () -> report(List.of(
                        trace("declaration", "3:5-3:40", "c", "3:12-3:13"),
                        trace("reference", "7:1-7:2", "c", "7:1-7:2"),
                        trace("allowed", "4:5-4:30", "c", "4:5-4:6"),
                        crypto("4:5-4:30")))),
                dropper("allowed call enclosing no crypto finding", () -> report(base(crypto("6:1-6:20")))),
                dropper("relationship whose source is the owner", () -> report(base(crypto("4:5-4:30"),
                        relationship("4:5-4:30", "c", "4:5-4:6", "key")))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("candidateDroppers")
    void dropsCandidate(String reason, Supplier<ObjectNode> report) {
        // The reason is the failure message, so a failing case names its scenario.
        assertTrue(new ReportFindingParser(report.get()).candidatesByPath.isEmpty(), reason);
    }

    @Test
    void nestedCryptoEndingElsewhereMustBeClaimedByAnotherCandidateOfTheScope() {
        // "outer" spans the allowed call exactly, while "inner" starts inside it and ends at
        // column 35, not at the call's end at column 40.
        ObjectNode outer = crypto("4:5-4:40");
        ObjectNode inner = crypto("4:20-4:35");
        List<ObjectNode> results = new ArrayList<>(List.of(
                trace("declaration", "3:5-3:40", "c", "3:12-3:13"),
                trace("reference", "3:12-3:13", "c", "3:12-3:13"),
                trace("allowed", "4:5-4:40", "c", "4:5-4:6"),
                outer, inner));
        // With no other object claiming the inner finding, even the candidate for c is dropped, so
        // the file has no candidates at all.
        assertTrue(new ReportFindingParser(report(results)).candidatesByPath.isEmpty(), "unclaimed inner finding");

        // A second object, md, whose allowed call spans exactly 4:20-4:35, claims the inner
        // finding.
        results.addAll(List.of(
                trace("declaration", "5:5-5:40", "md", "5:12-5:14"),
                trace("reference", "5:12-5:14", "md", "5:12-5:14"),
                trace("allowed", "4:20-4:35", "md", "4:20-4:22")));
        ReportFindingParser parser = new ReportFindingParser(report(results));

        ReportFindingParser.FindingCandidate c = candidate(parser, "c");
        ReportFindingParser.FindingCandidate md = candidate(parser, "md");
        // Each candidate matches only the crypto finding that spans its own allowed call.
        assertTrue(parser.matchesCandidate(c, outer));
        assertFalse(parser.matchesCandidate(c, inner));
        assertTrue(parser.matchesCandidate(md, inner));
    }

    @Test
    void contextCallWidensCryptoFindingOnlyWhenTheCallEnclosesIt() {
        // widened to 4:5-4:30, the first finding encloses the second, so the call resolves to one end
        ObjectNode widened = withContextCall(crypto("4:14-4:20"), "4:5-4:30");
        // "tail" ends at 4:30, the same end as the widened call, so both findings resolve to the
        // call ending at 4:30.
        ObjectNode tail = crypto("4:22-4:30");
        ReportFindingParser parser = new ReportFindingParser(report(base(widened, tail)));
        assertTrue(parser.matchesCandidate(candidate(parser, "c"), widened));
        assertTrue(parser.matchesCandidate(candidate(parser, "c"), tail));

        // a call that does not enclose the finding leaves it without a location: nothing nests
        ObjectNode unplaced = withContextCall(crypto("4:14-4:20"), "4:15-4:30");
        // The call starts at column 15, after the finding's start at column 14, so it does not
        // enclose the finding.
        assertTrue(new ReportFindingParser(report(base(unplaced))).candidatesByPath.isEmpty());
    }

    @Test
    void contextRelationsReturnSourcesEndingAtTheCryptoEndAndDropSharedSlots() {
        // The cipher ends at 4:30, which is where both relationship spans in the scenario end.
        ObjectNode cipher = crypto("4:5-4:30");
        ReportFindingParser parser = new ReportFindingParser(report(relationScenario(cipher, "iv")));
        ReportFindingParser.ContextKey owner = candidate(parser, "c").target;

        // Each relation pairs a key built as scope@start, newline, source content with its slot,
        // in the order the relationship results appear.
        assertEquals(List.of(new AlleRioContextRelation("f()@2:1\nkey", "key"),
                new AlleRioContextRelation("f()@2:1\niv", "iv")), parser.contextRelations(cipher, owner));
        // An empty owner key yields no relations.
        assertEquals(List.of(), parser.contextRelations(cipher, ReportFindingParser.ContextKey.EMPTY));
        // A crypto finding ending at 4:29 shares no end with the relationship spans, so it gets no
        // relations.
        assertEquals(List.of(), parser.contextRelations(crypto("4:5-4:29"), owner));

        // two sources filling one slot are ambiguous: the slot is dropped
        parser = new ReportFindingParser(report(relationScenario(cipher, "key")));
        assertEquals(List.of(), parser.contextRelations(cipher, candidate(parser, "c").target));
    }

    @Test
    void onlyOperationsAndConstructsAreCryptoFindings() {
        // Results with kind CRYPTO_OPERATION or CRYPTO_CONSTRUCT count as crypto findings; a trace
        // does not, and neither does a node with no metadata.
        assertTrue(ReportFindingParser.isCryptoFinding(crypto("1:1-1:2")));
        assertTrue(ReportFindingParser.isCryptoFinding(result("CRYPTO_CONSTRUCT", "1:1-1:2")));
        assertFalse(ReportFindingParser.isCryptoFinding(trace("allowed", "1:1-1:2", "c", "1:1-1:2")));
        assertFalse(ReportFindingParser.isCryptoFinding(MAPPER.createObjectNode()));
    }

    /** c.init(key, iv) relates key (slot "key") and iv (slot ivSlot) to c. */
    private static List<ObjectNode> relationScenario(ObjectNode cipher, String ivSlot) {
        List<ObjectNode> results = new ArrayList<>(List.of(
                trace("declaration", "3:5-3:40", "c", "3:12-3:13"),
                trace("reference", "3:12-3:13", "c", "3:12-3:13"),
                trace("declaration", "5:5-5:30", "key", "5:9-5:12"),
                trace("reference", "4:12-4:15", "key", "4:12-4:15"),
                trace("declaration", "6:5-6:30", "iv", "6:9-6:11"),
                trace("reference", "4:17-4:19", "iv", "4:17-4:19"),
                relationship("4:5-4:30", "key", "4:12-4:15", "key"),
                relationship("4:5-4:30", "iv", "4:17-4:19", ivSlot),
                cipher));
        return results;
    }

    private static ObjectNode relationship(String span, String source, String sourceSpan, String slot) {
        // A relationship is a trace owned by c at 4:5-4:6; context_source names the $SRC
        // metavariable that holds the related object.
        ObjectNode relation = trace("relationship", span, "c", "4:5-4:6");
        metadata(relation).put("context_source", "$SRC").put("context_slot", slot);
        metavar(relation, "$SRC", source, sourceSpan);
        return relation;
    }

    private static List<ObjectNode> base(ObjectNode... extra) {
        // The owner c is declared at 3:12 and referenced at that same spot, and its allowed call
        // spans 4:5-4:30.
        List<ObjectNode> results = new ArrayList<>(List.of(
                trace("declaration", "3:5-3:40", "c", "3:12-3:13"),
                trace("reference", "3:12-3:13", "c", "3:12-3:13"),
                trace("allowed", "4:5-4:30", "c", "4:5-4:6")));
        results.addAll(Arrays.asList(extra));
        return results;
    }

    /**
     * Looks for the FILE candidate whose owner content matches, and throws an AssertionError
     * instead of returning null when there is none.
     */
    private static ReportFindingParser.FindingCandidate candidate(ReportFindingParser parser, String content) {
        return parser.candidatesByPath.getOrDefault(FILE, List.of()).stream()
                .filter(candidate -> candidate.target.content.equals(content))
                .findFirst().orElseThrow(() -> new AssertionError("no candidate " + content));
    }

    private static ObjectNode trace(String trace, String span, String owner, String ownerSpan) {
        // Every trace shares the scope "f()" spanning 2:1-9:1, which makes the "f()@2:1" prefix of
        // every key.
        ObjectNode result = result("OBJECT_SCOPE_TRACE", span);
        metadata(result).put("context_trace", trace).put("context_owner", "$OBJ").put("scope", "$SCOPE");
        metavar(result, "$OBJ", owner, ownerSpan);
        metavar(result, "$SCOPE", "f()", "2:1-9:1");
        return result;
    }

    private static ObjectNode crypto(String span) {
        return result("CRYPTO_OPERATION", span);
    }

    private static ObjectNode withContextCall(ObjectNode crypto, String callSpan) {
        metadata(crypto).put("context_call", "$CALL");
        metavar(crypto, "$CALL", "call()", callSpan);
        return crypto;
    }

    private static ObjectNode result(String kind, String span) {
        // Every result has the same check_id and the path FILE; tests that need another path
        // overwrite it afterwards.
        ObjectNode result = MAPPER.createObjectNode().put("check_id", "postq-pqc-rules.java.rule").put("path", FILE);
        setSpan(result, span);
        ObjectNode extra = result.putObject("extra");
        extra.putObject("metadata").put("finding_kind", kind);
        extra.putObject("metavars");
        return result;
    }

    private static ObjectNode metadata(ObjectNode result) {
        return (ObjectNode) result.get("extra").get("metadata");
    }

    private static void metavar(ObjectNode result, String name, String content, String span) {
        ObjectNode metavar = ((ObjectNode) result.get("extra").get("metavars")).putObject(name);
        metavar.put("abstract_content", content);
        setSpan(metavar, span);
    }

    /** span is "line:col-line:col". */
    private static void setSpan(ObjectNode node, String span) {
        String[] bounds = span.split("-");
        for (int i = 0; i < 2; i++) {
            String[] position = bounds[i].split(":");
            node.putObject(i == 0 ? "start" : "end")
                    .put("line", Integer.parseInt(position[0])).put("col", Integer.parseInt(position[1]));
        }
    }

    private static ObjectNode report(List<ObjectNode> results) {
        ObjectNode report = MAPPER.createObjectNode();
        report.putArray("results").addAll(results);
        // An empty errors array is the normal case; one droppers scenario adds an entry to it.
        report.putArray("errors");
        return report;
    }

    /**
     * Pairs the reason with a supplier, so each case builds a fresh report when it runs.
     */
    private static Arguments dropper(String reason, Supplier<ObjectNode> report) {
        return Arguments.of(reason, report);
    }
}
