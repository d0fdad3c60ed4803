package com.evnonex.codescanner;

import static com.evnonex.codescanner.ChildJvm.assumeNoLicenseAtDefaultLocations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.ChildJvm.Result;
import com.evnonex.codescanner.presentation.cli.ContainerEntrypoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans Java files end to end: the real program in a child JVM, the engine stand-in
 * stubs/allerio (semgrep on PATH), the rules under postq-pqc-rules/java and the packaged catalog.
 */
class JavaScanEndToEndTest {

    private static final String ENGINE = "stubs/allerio";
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

    @TempDir
    Path tempDir;

    @BeforeEach
    void noLicense() {
        assumeNoLicenseAtDefaultLocations();
    }

    @Test
    void singleFileScanReportsMd5AesEcbAndWeakRsa() throws Exception {
        Path sample = Files.writeString(tempDir.resolve("Sample.java"), SAMPLE);
        Path output = tempDir.resolve("output");

        Result scan = ChildJvm.run(tempDir, ScannerServiceApplication.class,
                "--allerio-path", ENGINE, "-p", sample.toString(), "-o", output.toString());

        assertEquals(0, scan.exitCode(), scan.err());
        for (String section : List.of("AlleRio Result Load", "Analysis Statistics", "Operation Groups")) {
            assertTrue(scan.out().contains(section), section + " in\n" + scan.out());
        }
        assertReportsIn(output);
        Map<String, JsonNode> groups = groupsByAlgorithm(output);
        assertEquals(Set.of("MD5", "AES", "AES/ECB/PKCS5Padding", "RSA"), groups.keySet());
        assertEquals("HIGH", groups.get("MD5").at("/risk/quantumRisk").asText());
        assertEquals("ecb", groups.get("AES/ECB/PKCS5Padding").at("/algorithmInventory/mode").asText());
        assertTrue(texts(groups.get("AES/ECB/PKCS5Padding").at("/risk/cwes")).contains("CWE-327"));
        JsonNode rsa = groups.get("RSA");
        assertEquals("HIGH", rsa.at("/risk/quantumRisk").asText());
        assertEquals("QUANTUM_BROKEN", rsa.at("/algorithmInventory/quantumVulnerabilityCategory").asText());
        assertEquals("1024", rsa.at("/tracedParameters/keySize").asText());
        assertTrue(texts(rsa.at("/risk/riskSignals")).contains("WEAK_KEY_SIZE"), rsa.toString());
        assertEquals("SOURCE_LEVEL_VIOLATION", rsa.at("/summary/fipsSourceAssessment/status").asText());
    }

    @Test
    void twoFileScanReportsBothFiles() throws Exception {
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
        assertEquals(Set.of("A.java", "B.java"), StreamSupport.stream(functions.spliterator(), false)
                .map(function -> Path.of(function.path("file").asText()).getFileName().toString())
                .collect(Collectors.toSet()));
    }

    @Test
    void containerFrontDoorScansRepoPathIntoReportsPath() throws Exception {
        Path sample = Files.writeString(tempDir.resolve("Sample.java"), SAMPLE);
        Path reports = tempDir.resolve("reports");

        Result scan = ChildJvm.run(tempDir, Map.of("POSTQ_REPO_PATH", sample.toString(),
                        "POSTQ_REPORTS_PATH", reports.toString(), "POSTQ_ALLERIO_PATH", ENGINE),
                ContainerEntrypoint.class, "--license-accepted");

        assertEquals(0, scan.exitCode(), scan.err());
        assertReportsIn(reports);
        assertTrue(groupsByAlgorithm(reports).containsKey("RSA"));
    }

    private static void assertReportsIn(Path directory) {
        for (String report : REPORTS) {
            assertTrue(Files.isRegularFile(directory.resolve(report)), report + " in " + directory);
        }
    }

    /** operation-groups.json groups keyed by their inventory algorithm (unique in these samples). */
    private static Map<String, JsonNode> groupsByAlgorithm(Path output) throws Exception {
        JsonNode groups = json(output.resolve("operation-groups.json")).path("operationGroups");
        return StreamSupport.stream(groups.spliterator(), false).collect(Collectors.toMap(
                group -> group.at("/algorithmInventory/algorithm").asText(), group -> group));
    }

    private static List<String> texts(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).toList();
    }

    private static JsonNode json(Path file) throws Exception {
        return new ObjectMapper().readTree(file.toFile());
    }
}
