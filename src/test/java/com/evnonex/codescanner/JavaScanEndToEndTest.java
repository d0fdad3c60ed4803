/*
 * Checks the scanner's Java report set by running ScannerServiceApplication through ChildJvm, and
 * ContainerEntrypoint once, then reading the JSON it writes with Jackson. A @BeforeAll scan of
 * SAMPLE into the class-wide sampleDir feeds eight of the ten tests. Those eight reach it through
 * sampleReports(), so a failed shared scan fails each of them with the child's stderr instead of a
 * missing-file error. The two-file and container tests scan their own files into the per-test
 * tempDir. Private helpers index groups, findings and SARIF results by algorithm or line and pull
 * texts and counts out of JSON nodes, and every test is skipped when a postq.lic sits at a default
 * location.
 */
package com.evnonex.codescanner;

import static com.evnonex.codescanner.ChildJvm.assumeNoLicenseAtDefaultLocations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.ChildJvm.Result;
import com.evnonex.codescanner.presentation.cli.ContainerEntrypoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans Java files end to end: the real program in a child JVM, the engine stand-in
 * stubs/allerio (semgrep on PATH), the rules under postq-pqc-rules/java and the packaged catalog.
 */
class JavaScanEndToEndTest {

    /**
     * Passed as --allerio-path to each ScannerServiceApplication scan and as POSTQ_ALLERIO_PATH to
     * the container entry point.
     */
    private static final String ENGINE = "stubs/allerio";
    /**
     * The seven reports each successful scan must write. The order matters:
     * manifestListsTheOtherReportsAndItselfLast compares the manifest's artifact list to it
     * element by element, with manifest.json last.
     */
    private static final List<String> REPORTS = List.of("findings.json", "crypto-functions.json",
            "operation-groups.json", "crypto-finding-assessment.json", "cbom.json", "results.sarif",
            "manifest.json");
    private static final String SAMPLE = """
            import java.security.KeyPairGenerator;
            import java.security.MessageDigest;
            import javax.crypto.Cipher;
            import javax.crypto.spec.SecretKeySpec;

            public class Sample {
                public byte[] digest(byte[] data) throws Exception {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    return md.digest(data);
                }

                public byte[] encrypt(byte[] key, byte[] data) throws Exception {
                    SecretKeySpec spec = new SecretKeySpec(key, "AES");
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, spec);
                    return cipher.doFinal(data);
                }

                public void keys() throws Exception {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(1024);
                    generator.generateKeyPair();
                }
            }
            """;

    /** The single-file scan of SAMPLE, run once for the class and read by several tests. */
    @TempDir
    static Path sampleDir;
    private static Path sample;
    private static Path sampleOutput;
    private static Result sampleScan;

    /**
     * A fresh folder for each test, so the own scans of a test never share output, child.out or
     * child.err with the sample scan in sampleDir.
     */
    @TempDir
    Path tempDir;

    /**
     * A failed assumption here aborts the shared scan, and JUnit then skips the whole class. The
     * exit code is not checked here; sampleReports checks it inside each test, so a failure is
     * reported per test.
     */
    @BeforeAll
    static void scanSampleOnce() throws Exception {
        assumeNoLicenseAtDefaultLocations();
        // Files.writeString returns the path it wrote, so sample is the exact path string that
        // findings and CBOM locations must echo back.
        sample = Files.writeString(sampleDir.resolve("Sample.java"), SAMPLE);
        sampleOutput = sampleDir.resolve("output");
        // -p names the single path to scan and -o the report folder; the ledger, temp files and
        // captured output also land under sampleDir.
        sampleScan = ChildJvm.run(sampleDir, ScannerServiceApplication.class,
                "--allerio-path", ENGINE, "-p", sample.toString(), "-o", sampleOutput.toString());
    }

    /** The reports of the shared single-file scan, once it has succeeded. */
    private static Path sampleReports() {
        // The child's stderr is the failure message, so a broken shared scan explains itself in
        // every test that needs its reports.
        assertEquals(0, sampleScan.exitCode(), sampleScan.err());
        return sampleOutput;
    }

    @BeforeEach
    void noLicense() {
        // Repeated per test because the two-file and container tests run their own scans and would
        // read a license file just the same.
        assumeNoLicenseAtDefaultLocations();
    }

    @Test
    void singleFileScanReportsMd5AesEcbAndWeakRsa() throws Exception {
        Path output = sampleReports();
        // The console summary printed on stdout must name all three sections; the message shows
        // the whole stdout when one is missing.
        for (String section : List.of("AlleRio Result Load", "Analysis Statistics", "Operation Groups")) {
            assertTrue(sampleScan.out().contains(section), section + " in\n" + sampleScan.out());
        }
        assertReportsIn(output);
        Map<String, JsonNode> groups = groupsByAlgorithm(output);
        // Four groups come from six findings: AES from the SecretKeySpec and the full
        // transformation string are separate algorithms, so the AES call sites do not collapse
        // into one group.
        assertEquals(Set.of("MD5", "AES", "AES/ECB/PKCS5Padding", "RSA"), groups.keySet());
        assertEquals("HIGH", groups.get("MD5").at("/risk/quantumRisk").asText());
        assertEquals("ecb", groups.get("AES/ECB/PKCS5Padding").at("/algorithmInventory/mode").asText());
        assertTrue(texts(groups.get("AES/ECB/PKCS5Padding").at("/risk/cwes")).contains("CWE-327"));
        JsonNode rsa = groups.get("RSA");
        assertEquals("HIGH", rsa.at("/risk/quantumRisk").asText());
        assertEquals("QUANTUM_BROKEN", rsa.at("/algorithmInventory/quantumVulnerabilityCategory").asText());
        // keySize is traced from initialize(1024) and compared as text, so a numeric or string
        // 1024 in the JSON both pass.
        assertEquals("1024", rsa.at("/tracedParameters/keySize").asText());
        assertTrue(texts(rsa.at("/risk/riskSignals")).contains("WEAK_KEY_SIZE"), rsa.toString());
        assertEquals("SOURCE_LEVEL_VIOLATION", rsa.at("/summary/fipsSourceAssessment/status").asText());
    }

    @Test
    void findingsReportListsEachFindingUnderTheScanHeader() throws Exception {
        Path output = sampleReports();
        JsonNode report = json(output.resolve("findings.json"));
        assertEquals("0.5.0", report.path("schemaVersion").asText());
        assertEquals(json(output.resolve("crypto-functions.json")).path("scanSession"), report.path("scanSession"));
        assertTrue(report.at("/scanSession/id").asText().startsWith("scan-"), report.path("scanSession").toString());
        assertFalse(report.path("generatedAt").asText().isBlank());
        Map<Integer, String> operationByLine = new TreeMap<>();
        for (JsonNode finding : report.path("findings")) {
            assertEquals(sample.toString(), finding.at("/location/file").asText());
            assertEquals("CRYPTO_OPERATION", finding.path("findingKind").asText());
            // path returns a missing node only when the field is absent; a ruleId written as null
            // would be a NullNode and fail this check.
            assertTrue(finding.path("ruleId").isMissingNode(), "rule ids only on request: " + finding);
            operationByLine.put(finding.at("/location/line").asInt(), finding.path("operation").asText());
        }
        assertEquals(6, report.path("findings").size());
        assertEquals(Map.of(8, "HASHING", 13, "SYMMETRIC_ENCRYPTION", 14, "SYMMETRIC_ENCRYPTION",
                15, "SYMMETRIC_ENCRYPTION", 20, "ASYMMETRIC_KEYGEN", 21, "ASYMMETRIC_KEYGEN"), operationByLine);
        // byLine keeps the first finding of a line, which is enough here because each asserted
        // line has one finding.
        Map<Integer, JsonNode> byLine = byLine(report.path("findings"), "/location/line");
        assertEquals("MD5", byLine.get(8).at("/parameters/algorithm").asText());
        assertEquals("1024", byLine.get(21).at("/parameters/keySize").asText());
    }

    @Test
    void cryptoFunctionsCarryTheirOwnAssessmentDimensions() throws Exception {
        Path output = sampleReports();
        JsonNode functions = json(output.resolve("crypto-functions.json")).path("cryptoFunctions");
        assertEquals(6, functions.size());
        for (JsonNode function : functions) {
            // Collectors.toMap throws on a repeated key, so this also requires every dimension id
            // to appear once per function.
            Map<String, JsonNode> dimensions = StreamSupport.stream(
                    function.path("assessmentDimensions").spliterator(), false)
                    .collect(Collectors.toMap(dimension -> dimension.path("id").asText(), dimension -> dimension));
            assertTrue(dimensions.keySet().containsAll(Set.of("QUANTUM_EXPOSURE", "CRYPTO_WEAKNESSES", "FIPS_SOURCE")),
                    function.path("functionId") + ": " + dimensions.keySet());
            // Each dimension describes this function: its source evidence and its quantum category.
            for (JsonNode dimension : dimensions.values()) {
                // orElseThrow fails the test when a dimension has no evidence item with id source.
                JsonNode source = StreamSupport.stream(dimension.path("evidence").spliterator(), false)
                        .filter(item -> item.path("id").asText().equals("source")).findFirst().orElseThrow();
                assertEquals(function.path("line").asText(), source.path("line").asText(), dimension.toString());
                assertEquals(function.path("file").asText(), source.path("file").asText(), dimension.toString());
            }
            assertEquals(function.at("/quantumVulnerability/category").asText(),
                    dimensions.get("QUANTUM_EXPOSURE").at("/result/code").asText());
        }
        Map<Integer, JsonNode> byLine = byLine(functions, "/line");
        assertEquals("QUANTUM_WEAKENED", dimension(byLine.get(8), "QUANTUM_EXPOSURE").at("/result/code").asText());
        assertEquals("CWE-328", dimension(byLine.get(8), "CRYPTO_WEAKNESSES").at("/result/text").asText());
        assertEquals("QUANTUM_BROKEN", dimension(byLine.get(21), "QUANTUM_EXPOSURE").at("/result/code").asText());
        assertEquals("SOURCE_LEVEL_VIOLATION", dimension(byLine.get(21), "FIPS_SOURCE").at("/result/code").asText());
    }

    @Test
    void operationGroupsCarryTheirOwnReview() throws Exception {
        Path output = sampleReports();
        Map<String, JsonNode> groups = groupsByAlgorithm(output);
        for (JsonNode group : groups.values()) {
            JsonNode review = group.path("assessment");
            String lines = "Source locations: lines " + group.at("/lineRange/start").asInt() + "-"
                    + group.at("/lineRange/end").asInt();
            assertTrue(texts(review.path("knownContext")).contains(lines), lines + " in " + review);
            assertFalse(review.path("assessmentSummary").asText().isBlank(), review.toString());
            assertFalse(review.path("manualReviewQuestions").isEmpty(), review.toString());
            // The count of unresolved questions in manualReview must equal the questions listed in
            // the assessment of the same group.
            assertEquals(review.path("manualReviewQuestions").size(),
                    group.at("/manualReview/unresolvedQuestionCount").asInt());
        }
        JsonNode md5 = groups.get("MD5").path("assessment");
        assertTrue(texts(md5.path("knownContext")).contains("Algorithm: MD5"), md5.toString());
        assertEquals("Security weakness reported", md5.path("secureCodingClassification").asText());
        assertEquals("No weakness reported by the available checks",
                groups.get("AES").at("/assessment/secureCodingClassification").asText());
        JsonNode rsa = groups.get("RSA").path("assessment");
        assertTrue(texts(rsa.path("knownContext")).contains("Algorithm: RSA"), rsa.toString());
        assertTrue(rsa.path("assessmentSummary").asText().contains("RSA key generation"), rsa.toString());
    }

    @Test
    void assessmentReportGivesReadinessAndCounts() throws Exception {
        Path output = sampleReports();
        JsonNode report = json(output.resolve("crypto-finding-assessment.json"));
        assertEquals("HIGH_RISK_REVIEW_REQUIRED", report.at("/assessment/readinessStatus").asText());
        assertTrue(report.at("/assessment/manualAssessmentRequired").asBoolean());
        // The three HIGH findings match the one MD5 finding and the two RSA findings, the ones in
        // groups with HIGH quantum risk.
        assertEquals(3, report.at("/assessment/highRiskFindingCount").asInt());
        assertEquals(6, report.at("/summary/totalFindings").asInt());
        assertEquals(4, report.at("/summary/totalGroups").asInt());
        assertEquals(1, report.at("/summary/scannedFileCount").asInt());
        // HIGH and LOW together cover all six findings (3 + 3).
        assertEquals(3, report.at("/calculations/vulnerabilityCounts/HIGH").asInt());
        assertEquals(3, report.at("/calculations/vulnerabilityCounts/LOW").asInt());
        // These counts add up to totalGroups (1 + 2 + 1 = 4), so AES counts both the AES and
        // AES/ECB/PKCS5Padding groups.
        assertEquals(Map.of("MD5", 1, "AES", 2, "RSA", 1), counts(report.at("/calculations/algorithmCounts")));
        // Compared as a set, so the order and any repeats in the uniqueCwes array do not affect
        // the result.
        assertEquals(Set.of("CWE-326", "CWE-327", "CWE-328"),
                Set.copyOf(texts(report.at("/calculations/uniqueCwes"))));
        // The quantum-broken RSA group is the first migration priority.
        assertEquals(groupsByAlgorithm(output).get("RSA").path("groupId").asText(),
                report.at("/migrationAnalysis/priorities/0/groupId").asText());
    }

    @Test
    void cbomListsOneCryptoAssetPerOperationGroup() throws Exception {
        Path output = sampleReports();
        JsonNode bom = json(output.resolve("cbom.json"));
        assertEquals("CycloneDX", bom.path("bomFormat").asText());
        assertEquals("1.7", bom.path("specVersion").asText());
        Map<String, JsonNode> groups = groupsByAlgorithm(output);
        // toMap throws on a repeated bom-ref, so each asset reference must be unique.
        Map<String, JsonNode> components = StreamSupport.stream(bom.path("components").spliterator(), false)
                .collect(Collectors.toMap(component -> component.path("bom-ref").asText(), component -> component));
        // Exactly one asset per group, named "crypto/asset/" plus its groupId, with no extra
        // components.
        assertEquals(groups.values().stream().map(group -> "crypto/asset/" + group.path("groupId").asText())
                .collect(Collectors.toSet()), components.keySet());
        for (JsonNode component : components.values()) {
            assertEquals("cryptographic-asset", component.path("type").asText());
            assertEquals("algorithm", component.at("/cryptoProperties/assetType").asText());
        }
        JsonNode md5 = components.get("crypto/asset/" + groups.get("MD5").path("groupId").asText());
        assertEquals("MD5", md5.path("name").asText());
        assertEquals("hash", md5.at("/cryptoProperties/algorithmProperties/primitive").asText());
        // has is false only when the key is absent, so the MD5 asset must omit oid rather than
        // carry an empty one.
        assertFalse(md5.path("cryptoProperties").has("oid"), "no oid was found: " + md5);
        assertEquals(sample.toString(), md5.at("/evidence/occurrences/0/location").asText());
        assertEquals(8, md5.at("/evidence/occurrences/0/line").asInt());
        JsonNode rsa = components.get("crypto/asset/" + groups.get("RSA").path("groupId").asText());
        // The RSA asset lists both call sites, getInstance on 20 and initialize on 21, in that
        // order.
        assertEquals(List.of(20, 21), StreamSupport.stream(rsa.at("/evidence/occurrences").spliterator(), false)
                .map(occurrence -> occurrence.path("line").asInt()).toList());
        // The scanned application depends on every asset.
        assertEquals(components.keySet(), Set.copyOf(texts(bom.at("/dependencies/0/dependsOn"))));

        // A JCA transformation names PKCS#1 v1.5 padding without its version.
        Path seal = Files.writeString(tempDir.resolve("Seal.java"), """
                import javax.crypto.Cipher;

                public class Seal {
                    byte[] seal(java.security.PublicKey key, byte[] data) throws Exception {
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        return cipher.doFinal(data);
                    }
                }
                """);
        // A separate scan into tempDir/seal, with its own captured output in tempDir, leaves the
        // shared sample reports untouched.
        Result scan = ChildJvm.run(tempDir, ScannerServiceApplication.class,
                "--allerio-path", ENGINE, "-p", seal.toString(), "-o", tempDir.resolve("seal").toString());
        assertEquals(0, scan.exitCode(), scan.err());
        // Reads only the first component, which must carry the padding taken from the
        // "RSA/ECB/PKCS1Padding" transformation.
        JsonNode rsaCipher = json(tempDir.resolve("seal/cbom.json")).at("/components/0/cryptoProperties/algorithmProperties");
        assertEquals("pkcs1v15", rsaCipher.path("padding").asText(), rsaCipher.toString());
    }

    @Test
    void sarifHasOneResultPerCryptoFunctionAtItsSourceLine() throws Exception {
        Path output = sampleReports();
        JsonNode sarif = json(output.resolve("results.sarif"));
        assertTrue(sarif.path("$schema").asText().contains("sarif-2.1.0"), sarif.path("$schema").asText());
        assertEquals("2.1.0", sarif.path("version").asText());
        assertEquals(1, sarif.path("runs").size());
        JsonNode run = sarif.path("runs").path(0);
        assertEquals("PostQ Code Scanner", run.at("/tool/driver/name").asText());
        // The driver version must equal the manifest's scannerVersion and must not be blank, so a
        // version missing from both reports still fails.
        assertEquals(json(output.resolve("manifest.json")).at("/metadata/scannerVersion").asText(),
                run.at("/tool/driver/version").asText());
        assertFalse(run.at("/tool/driver/version").asText().isBlank());
        List<Integer> functionLines = StreamSupport.stream(
                json(output.resolve("crypto-functions.json")).path("cryptoFunctions").spliterator(), false)
                .map(function -> function.path("line").asInt()).toList();
        List<Integer> resultLines = new ArrayList<>();
        for (JsonNode result : run.path("results")) {
            JsonNode location = result.at("/locations/0/physicalLocation");
            // SARIF locations are file URIs from Path.toUri, while the JSON reports use the plain
            // path string.
            assertEquals(sample.toUri().toString(), location.at("/artifactLocation/uri").asText());
            resultLines.add(location.at("/region/startLine").asInt());
            assertFalse(result.at("/message/text").asText().isBlank(), result.toString());
        }
        // Compared as ordered lists: one SARIF result per crypto function, in the order of
        // crypto-functions.json.
        assertEquals(functionLines, resultLines);
        Map<Integer, JsonNode> byLine = byLine(run.path("results"), "/locations/0/physicalLocation/region/startLine");
        assertEquals("error", byLine.get(8).path("level").asText());
        assertEquals("note", byLine.get(13).path("level").asText());
    }

    @Test
    void manifestListsTheOtherReportsAndItselfLast() throws Exception {
        Path output = sampleReports();
        JsonNode artifacts = json(output.resolve("manifest.json")).path("artifacts");
        // Only file names are compared, because the artifact paths include the output folder.
        assertEquals(REPORTS, StreamSupport.stream(artifacts.spliterator(), false)
                .map(artifact -> Path.of(artifact.path("path").asText()).getFileName().toString()).toList());
        assertEquals("manifest", artifacts.path(REPORTS.size() - 1).path("name").asText());
        for (JsonNode artifact : artifacts) {
            // Each listed path is opened as written, so a relative path would resolve against the
            // test JVM's working directory and not the output folder.
            assertTrue(Files.isRegularFile(Path.of(artifact.path("path").asText())), artifact.toString());
        }
    }

    @Test
    void twoFileScanReportsBothFiles() throws Exception {
        // Renaming the class keeps the findings of SAMPLE but moves them into A.java, and B adds
        // one HMAC-SHA256 call. -f is given twice to name both files in one scan.
        Path a = Files.writeString(tempDir.resolve("A.java"), SAMPLE.replace("class Sample", "class A"));
        Path b = Files.writeString(tempDir.resolve("B.java"), """
                import javax.crypto.Mac;

                public class B {
                    Mac mac() throws Exception {
                        Mac mac = Mac.getInstance("HmacSHA256");
                        return mac;
                    }
                }
                """);
        Path output = tempDir.resolve("output");

        Result scan = ChildJvm.run(tempDir, ScannerServiceApplication.class,
                "--allerio-path", ENGINE, "-f", a.toString(), "-f", b.toString(), "-o", output.toString());

        assertEquals(0, scan.exitCode(), scan.err());
        JsonNode functions = json(output.resolve("crypto-functions.json")).path("cryptoFunctions");
        // Only the set of file names is checked; the test does not say how many functions each
        // file yields.
        assertEquals(Set.of("A.java", "B.java"), StreamSupport.stream(functions.spliterator(), false)
                .map(function -> Path.of(function.path("file").asText()).getFileName().toString())
                .collect(Collectors.toSet()));
    }

    @Test
    void containerFrontDoorScansRepoPathIntoReportsPath() throws Exception {
        // Shadows the static sample field, so this test scans its own copy under tempDir.
        Path sample = Files.writeString(tempDir.resolve("Sample.java"), SAMPLE);
        Path reports = tempDir.resolve("reports");

        // The entry point takes its repo, report and engine paths from these variables. ChildJvm
        // removes any POSTQ_* variables the test JVM has, so only these three reach the child.
        Result scan = ChildJvm.run(tempDir, Map.of("POSTQ_REPO_PATH", sample.toString(),
                        "POSTQ_REPORTS_PATH", reports.toString(), "POSTQ_ALLERIO_PATH", ENGINE),
                ContainerEntrypoint.class, "--license-accepted");

        assertEquals(0, scan.exitCode(), scan.err());
        assertReportsIn(reports);
        // An RSA group shows the sample content was really scanned, not only that empty reports
        // were written.
        assertTrue(groupsByAlgorithm(reports).containsKey("RSA"));
    }

    /**
     * Checks only that each report exists as a regular file; the content checks are in the tests.
     */
    private static void assertReportsIn(Path directory) {
        for (String report : REPORTS) {
            assertTrue(Files.isRegularFile(directory.resolve(report)), report + " in " + directory);
        }
    }

    /** operation-groups.json groups keyed by their inventory algorithm (unique in these samples). */
    private static Map<String, JsonNode> groupsByAlgorithm(Path output) throws Exception {
        // toMap throws on a repeated algorithm, so a sample with two groups of one algorithm would
        // fail here before any assertion.
        JsonNode groups = json(output.resolve("operation-groups.json")).path("operationGroups");
        return StreamSupport.stream(groups.spliterator(), false).collect(Collectors.toMap(
                group -> group.at("/algorithmInventory/algorithm").asText(), group -> group));
    }

    /**
     * The merge function keeps the first item on a line, so several items on one line resolve to
     * the earliest in array order instead of throwing.
     */
    private static Map<Integer, JsonNode> byLine(JsonNode items, String linePointer) {
        return StreamSupport.stream(items.spliterator(), false).collect(Collectors.toMap(
                item -> item.at(linePointer).asInt(), item -> item, (first, second) -> first));
    }

    private static JsonNode dimension(JsonNode function, String id) {
        // orElseThrow fails the test when the function has no dimension with that id.
        return StreamSupport.stream(function.path("assessmentDimensions").spliterator(), false)
                .filter(dimension -> dimension.path("id").asText().equals(id)).findFirst().orElseThrow();
    }

    private static Map<String, Integer> counts(JsonNode object) {
        // TreeMap sorts the keys, but the comparison with Map.of uses Map.equals, which ignores
        // order; a non-numeric count reads as 0 through asInt.
        Map<String, Integer> counts = new TreeMap<>();
        object.fields().forEachRemaining(entry -> counts.put(entry.getKey(), entry.getValue().asInt()));
        return counts;
    }

    private static List<String> texts(JsonNode array) {
        // A missing node has no elements, so an absent array gives an empty list and contains
        // checks fail instead of throwing.
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).toList();
    }

    private static JsonNode json(Path file) throws Exception {
        // A new ObjectMapper on each call; reading a missing or malformed file throws and fails
        // the calling test.
        return new ObjectMapper().readTree(file.toFile());
    }
}
