/*
 * Tests the two steps that move parameter evidence from trace findings onto kept findings.
 * linkParameterFlows chooses, for each kept finding, which other findings in the same file lend
 * which parameters. mergeParameterEvidence then folds those contributions into a new finding. The
 * helpers build findings that differ only in kind, file, line and parameter map, evidence whose
 * value doubles as its display text, and flow steps named by file and line. Linking is decided by
 * file, line, flow steps and origin; merging is decided by resolution and by whether the name
 * already exists.
 */
package app.allerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class FindingParameterMergerTest {

    /**
     * Short aliases for the two resolution states these tests mix.
     */
    private static final ParameterResolution RESOLVED = ParameterResolution.RESOLVED;
    private static final ParameterResolution DYNAMIC = ParameterResolution.DYNAMIC_OR_UNRESOLVED;

    @Test
    void linksOnlyTracesInTheSameFileWhoseLineOrFlowMeetsTheKeptFinding() {
        // The kept finding sits on A.java:21 and its own keySize flow passes A.java:18.
        CryptoFinding kept = finding(FindingKind.CRYPTO_OPERATION, "A.java", 21,
                Map.of("keySize", evidence("n", DYNAMIC, ParameterOrigin.LOCAL_VALUE, step("A.java", 18))));
        // A kept finding with no parameters and no flow, on a line nothing else touches, should
        // get no entry in the result map.
        CryptoFinding unlinkedKept = finding(FindingKind.CRYPTO_OPERATION, "A.java", 60, Map.of());
        // Several parameters, lent in name order.
        CryptoFinding sameLine = finding(FindingKind.PARAMETER_TRACE, "A.java", 21, Map.of(
                "tagLength", evidence("128", RESOLVED, ParameterOrigin.LITERAL),
                "mode", evidence("GCM", RESOLVED, ParameterOrigin.LITERAL),
                "nonce", evidence("n", DYNAMIC, ParameterOrigin.LOCAL_VALUE),
                "aad", evidence("a", DYNAMIC, ParameterOrigin.LOCAL_VALUE)));
        // Linked because its own flow passes A.java:21, the kept finding's line.
        CryptoFinding flowReachesKept = trace("A.java", 30, "padding", step("A.java", 21));
        // Linked because its line, 18, is a step on the kept finding's keySize flow.
        CryptoFinding onKeptFlow = trace("A.java", 18, "iv");
        // Same line, but another file, so it is not linked.
        CryptoFinding otherFile = trace("B.java", 21, "provider");
        CryptoFinding flowInOtherFile = trace("A.java", 40, "salt", step("B.java", 21));
        // Neither its line nor its flow touches the kept finding, so it is not linked.
        CryptoFinding elsewhere = trace("A.java", 45, "rounds");
        // A second CRYPTO_OPERATION on the kept line; its digest is not expected among the
        // contributions.
        CryptoFinding reviewableOnSameLine = finding(FindingKind.CRYPTO_OPERATION, "A.java", 21,
                Map.of("digest", evidence("SHA-256", RESOLVED, ParameterOrigin.LITERAL)));

        // The first list holds the kept findings. The second holds every finding, kept ones
        // included, and kept's own keySize must not come back as a contribution to itself.
        Map<CryptoFinding, List<GroupParameterContribution>> linked = FindingParameterMerger.linkParameterFlows(
                List.of(kept, unlinkedKept),
                List.of(kept, unlinkedKept, sameLine, flowReachesKept, onKeptFlow, otherFile, flowInOtherFile,
                        elsewhere, reviewableOnSameLine));

        // Only kept appears, because unlinkedKept gets no empty entry.
        assertEquals(1, linked.size(), linked.toString());
        List<GroupParameterContribution> contributions = linked.get(kept);
        assertEquals(List.of("aad", "mode", "nonce", "tagLength", "padding", "iv"),
                contributions.stream().map(GroupParameterContribution::parameterName).toList());
        // Contributions follow the order of the all-findings list: sameLine's four, then
        // flowReachesKept, then onKeptFlow.
        assertEquals(List.of(sameLine, sameLine, sameLine, sameLine, flowReachesKept, onKeptFlow),
                contributions.stream().map(GroupParameterContribution::finding).toList());
        // assertSame shows that the contribution holds the trace's own evidence object for mode.
        assertSame(sameLine.parameterEvidence().get("mode"), contributions.get(1).evidence());
    }

    @Test
    void ruleMetadataIsNotLentAndEqualEvidenceIsListedOnce() {
        CryptoFinding kept = finding(FindingKind.CRYPTO_OPERATION, "A.java", 21, Map.of());
        ParameterEvidence literal = evidence("1024", RESOLVED, ParameterOrigin.LITERAL);
        // The algorithm evidence has RULE_METADATA origin and is not lent; only keySize from this
        // trace counts.
        CryptoFinding first = finding(FindingKind.PARAMETER_TRACE, "A.java", 21, Map.of(
                "keySize", literal,
                "algorithm", evidence("RSA", RESOLVED, ParameterOrigin.RULE_METADATA)));
        // An OBJECT_SCOPE_TRACE with equal keySize evidence is dropped as a repeat.
        CryptoFinding repeat = finding(FindingKind.OBJECT_SCOPE_TRACE, "A.java", 21, Map.of(
                "keySize", evidence("1024", RESOLVED, ParameterOrigin.LITERAL)));
        // The same name with a different value stays as a separate contribution.
        CryptoFinding otherValue = finding(FindingKind.PARAMETER_TRACE, "A.java", 21, Map.of(
                "keySize", evidence("2048", RESOLVED, ParameterOrigin.LITERAL)));

        List<GroupParameterContribution> contributions = FindingParameterMerger
                .linkParameterFlows(List.of(kept), List.of(kept, first, repeat, otherValue)).get(kept);

        assertEquals(List.of("keySize:1024", "keySize:2048"), contributions.stream()
                .map(contribution -> contribution.parameterName() + ":" + contribution.evidence().value())
                .toList());
        // On a repeat, the earlier finding is the one credited.
        assertSame(first, contributions.get(0).finding());
    }

    @Test
    void resolvedContributionReplacesOnlyUnresolvedEntriesAndFillsMissingOnes() {
        ParameterFlowStep keptStep = step("A.java", 21);
        ParameterFlowStep traceStep = step("A.java", 19);
        ParameterFlowStep sharedStep = step("A.java", 20);
        // The kept flow runs shared then kept, and the first contribution's flow runs trace then
        // shared, so the shared step appears in both.
        ParameterEvidence unresolvedKeySize = evidence("size", DYNAMIC, ParameterOrigin.LOCAL_VALUE, sharedStep, keptStep);
        ParameterEvidence resolvedAlgorithm = evidence("RSA", RESOLVED, ParameterOrigin.LITERAL);
        ParameterEvidence unresolvedPadding = evidence("pad", DYNAMIC, ParameterOrigin.LOCAL_VALUE);
        CryptoFinding finding = finding(FindingKind.CRYPTO_OPERATION, "A.java", 21, Map.of(
                "keySize", unresolvedKeySize, "algorithm", resolvedAlgorithm, "padding", unresolvedPadding));
        CryptoFinding trace = trace("A.java", 19, "unused");

        // Contributions in order: a resolved keySize, a second resolved keySize, a resolved
        // algorithm, an unresolved padding, and an unresolved mode that the finding lacks.
        CryptoFinding merged = FindingParameterMerger.mergeParameterEvidence(finding, List.of(
                contribution(trace, "keySize", evidence("1024", RESOLVED, ParameterOrigin.LITERAL, traceStep, sharedStep)),
                contribution(trace, "keySize", evidence("2048", RESOLVED, ParameterOrigin.LITERAL)),
                contribution(trace, "algorithm", evidence("DSA", RESOLVED, ParameterOrigin.LITERAL)),
                contribution(trace, "padding", evidence("other", DYNAMIC, ParameterOrigin.LOCAL_VALUE)),
                contribution(trace, "mode", evidence("x", DYNAMIC, ParameterOrigin.LOCAL_VALUE))));

        Map<String, ParameterEvidence> parameters = merged.parameterEvidence();
        // Four entries: keySize, algorithm and padding from the finding, plus mode filled in.
        assertEquals(4, parameters.size(), parameters.toString());
        // The first resolved keySize, 1024, replaces the unresolved entry; the later 2048 does not
        // replace it again.
        assertEquals("1024", parameters.get("keySize").value());
        assertEquals(RESOLVED, parameters.get("keySize").resolution());
        // The replaced entry's flow is kept after the linked one, each step once.
        assertEquals(List.of(traceStep, sharedStep, keptStep), parameters.get("keySize").flowPath());
        // algorithm was already resolved, so DSA does not displace RSA.
        assertSame(resolvedAlgorithm, parameters.get("algorithm"));
        // An unresolved contribution does not replace an unresolved entry.
        assertSame(unresolvedPadding, parameters.get("padding"));
        // A missing name is filled even from unresolved evidence.
        assertEquals("x", parameters.get("mode").value());
        // The location of the new finding is taken from the original.
        assertEquals(finding.line(), merged.line());
        assertEquals(finding.file(), merged.file());

        // Nothing applicable: the very same finding comes back.
        assertSame(finding, FindingParameterMerger.mergeParameterEvidence(finding, List.of(
                contribution(trace, "algorithm", evidence("DSA", RESOLVED, ParameterOrigin.LITERAL)),
                contribution(trace, "padding", evidence("other", DYNAMIC, ParameterOrigin.LOCAL_VALUE)))));
    }

    /**
     * Builds a PARAMETER_TRACE with one resolved literal parameter. Its value is the parameter
     * name plus -value, and its flow is the given steps.
     */
    private static CryptoFinding trace(String file, int line, String parameter, ParameterFlowStep... flow) {
        return finding(FindingKind.PARAMETER_TRACE, file, line,
                Map.of(parameter, evidence(parameter + "-value", RESOLVED, ParameterOrigin.LITERAL, flow)));
    }

    /**
     * Every finding shares rule, operation, construct, FIPS fields and API type, so only kind,
     * file, line and parameters vary.
     */
    private static CryptoFinding finding(FindingKind kind, String file, int line,
                                         Map<String, ParameterEvidence> parameters) {
        return new CryptoFinding("rule", CryptoOperation.ASYMMETRIC_KEYGEN, CryptoConstruct.NONE, kind,
                FipsOperation.UNKNOWN, FipsPurpose.UNKNOWN, parameters, file, line, "snippet", false, List.of(),
                ConfidenceScore.HIGH, List.of(), QuantumRisk.UNKNOWN, "DEFAULT", false, List.of(),
                "generator", "keys@1:1", "java.security.KeyPairGenerator", null, null, null);
    }

    /**
     * Value and display text are the same string, the source is intra-file data flow, and the flow
     * list keeps the steps in the order given.
     */
    private static ParameterEvidence evidence(String value, ParameterResolution resolution, ParameterOrigin origin,
                                              ParameterFlowStep... flow) {
        return new ParameterEvidence(value, value, resolution, ConfidenceScore.HIGH, origin,
                ParameterEvidenceSource.INTRAFILE_DATA_FLOW, List.of(flow), List.of());
    }

    /**
     * Each step is named by file and line only, with a fixed kind text and a description of the
     * form line N.
     */
    private static ParameterFlowStep step(String file, int line) {
        return new ParameterFlowStep("source", file, line, "line " + line);
    }

    /**
     * The last field repeats the evidence value.
     */
    private static GroupParameterContribution contribution(CryptoFinding trace, String name, ParameterEvidence evidence) {
        return new GroupParameterContribution(trace, name, evidence, evidence.value());
    }
}
