/*
 * Each test writes one source file into its own tempDir through scan(). scan() runs
 * ScannerServiceApplication in a child JVM, fails with the child's stderr on a nonzero exit and
 * checks that all seven reports exist before returning the report folder. The assertions then read
 * crypto-functions.json, and once operation-groups.json, and pick entries by their
 * functionMetadata name. They compare the algorithm each entry carries under
 * quantumVulnerability/affectedAlgorithm. function() and group() require exactly one match, so a
 * duplicated or missing entry fails with the names that were found.
 */
package com.evnonex.codescanner;

import static com.evnonex.codescanner.ChildJvm.assumeNoLicenseAtDefaultLocations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.ChildJvm.Result;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans one Python, Go, JavaScript and TypeScript file end to end: the real program in a child
 * JVM, the engine stand-in stubs/allerio (semgrep on PATH), the rules under
 * postq-pqc-rules/{python,go,javascript} and the packaged catalog. Each sample has a hash whose
 * context is taken over by a later call (a copy, a Write, a GCM wrapper), so the language's context
 * rules have to link the two for the asserted algorithms to appear.
 */
class PythonGoJavaScriptScanTest {

    private static final String ENGINE = "stubs/allerio";
    /**
     * The same seven reports the Java tests expect; scan() checks that every one of them exists.
     */
    private static final List<String> REPORTS = List.of("findings.json", "crypto-functions.json",
            "operation-groups.json", "crypto-finding-assessment.json", "cbom.json", "results.sarif",
            "manifest.json");

    @TempDir
    Path tempDir;

    @BeforeEach
    void noLicense() {
        // Skips the test when a postq.lic at a default location would be read by the child.
        assumeNoLicenseAtDefaultLocations();
    }

    /** hashlib, hmac and cryptography; the copy's digest and the CWE-321 key literals need the Python rules. */
    @Test
    void pythonScanReportsHashlibHmacAndCipher() throws Exception {
        // The copy call comes right after sha256 and names no algorithm; the MD5 call sits alone,
        // and both the HMAC and the AES key are bytes literals.
        Path output = scan("sample.py", """
                import hashlib
                import hmac
                from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes


                def digest(data):
                    h = hashlib.sha256(data)
                    snapshot = h.copy()
                    return snapshot.hexdigest()


                def legacy(data):
                    return hashlib.md5(data).hexdigest()


                def sign(message):
                    mac = hmac.new(b"0123456789abcdef", message, hashlib.sha256)
                    return mac.hexdigest()


                def encrypt(block):
                    cipher = Cipher(algorithms.AES(b"0123456789abcdef"), modes.ECB())
                    encryptor = cipher.encryptor()
                    return encryptor.update(block) + encryptor.finalize()
                """);

        List<JsonNode> functions = functions(output);
        // names() is a set, so this checks which catalog names appear, not how many functions
        // carry each name.
        assertEquals(Set.of("hashlib.sha256", "hashlib.hash.copy", "hashlib.md5", "hmac.new",
                "cryptography.hazmat.primitives.ciphers.Cipher"), names(functions));
        assertEquals("SHA-256", algorithm(function(functions, "hashlib.sha256")));
        // The copy names no algorithm: it comes from h (PythonContextRelationships).
        assertEquals("SHA-256", algorithm(function(functions, "hashlib.hash.copy")));
        assertEquals("MD5", algorithm(function(functions, "hashlib.md5")));
        // A bytes-literal key is CWE-321 (PythonKeyLiteralCweRule); ECB is CWE-327.
        assertTrue(texts(function(functions, "hmac.new").at("/risk/cwes")).contains("CWE-321"));
        JsonNode cipher = function(functions, "cryptography.hazmat.primitives.ciphers.Cipher");
        assertEquals("AES", algorithm(cipher));
        assertTrue(texts(cipher.at("/risk/cwes")).containsAll(List.of("CWE-321", "CWE-327")),
                cipher.at("/risk/cwes").toString());
    }

    /** crypto/sha256, crypto/md5, crypto/aes and crypto/cipher; Write and NewGCM take over their sources. */
    @Test
    void goScanReportsHashesAndAesGcm() throws Exception {
        // h.Write appears twice, once after sha256.New and once after md5.New, so two Hash.Write
        // entries must be told apart by their factory.
        Path output = scan("sample.go", """
                package sample

                import (
                    "crypto/aes"
                    "crypto/cipher"
                    "crypto/md5"
                    "crypto/sha256"
                )

                func Digest(data []byte) []byte {
                    h := sha256.New()
                    h.Write(data)
                    return h.Sum(nil)
                }

                func Legacy(data []byte) []byte {
                    h := md5.New()
                    h.Write(data)
                    return h.Sum(nil)
                }

                func Seal(plaintext, nonce []byte) ([]byte, error) {
                    block, err := aes.NewCipher([]byte{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15})
                    if err != nil {
                        return nil, err
                    }
                    aead, err := cipher.NewGCM(block)
                    if err != nil {
                        return nil, err
                    }
                    return aead.Seal(nil, nonce, plaintext, nil), nil
                }
                """);

        List<JsonNode> functions = functions(output);
        assertEquals(Set.of("crypto.sha256.New", "crypto.md5.New", "Hash.Write", "crypto.aes.NewCipher",
                "crypto.cipher.NewGCM"), names(functions));
        assertEquals("SHA-256", algorithm(function(functions, "crypto.sha256.New")));
        assertEquals("MD5", algorithm(function(functions, "crypto.md5.New")));
        // Write has no operation of its own: GoHashContextRule classifies it from its factory.
        List<JsonNode> writes = functions.stream()
                .filter(function -> "Hash.Write".equals(function.at("/functionMetadata/name").asText())).toList();
        // Exactly two Write calls are expected, one in Digest and one in Legacy.
        assertEquals(2, writes.size());
        for (JsonNode write : writes) {
            assertEquals("HASHING", write.path("operation").asText(), "Hash.Write on line " + write.path("line"));
        }
        // Collected into a set, so the Writes must carry different algorithms: SHA-256 for one and
        // MD5 for the other.
        assertEquals(Set.of("SHA-256", "MD5"),
                writes.stream().map(PythonGoJavaScriptScanTest::algorithm).collect(Collectors.toSet()));
        // NewGCM takes the algorithm and the key of the AES block it wraps (GoCipherContextRule).
        assertEquals("AES", algorithm(function(functions, "crypto.aes.NewCipher")));
        assertEquals("AES", algorithm(function(functions, "crypto.cipher.NewGCM")));
        // The group whose objectName is aead must show the AES algorithm and key traced through
        // NewGCM.
        JsonNode aead = group(output, "aead");
        assertEquals("AES", aead.at("/tracedParameters/algorithm").asText(), aead.path("tracedParameters").toString());
        // The key is expected as space-separated values, unlike the comma-separated literal in the
        // source.
        assertEquals("[]byte{0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15}", aead.at("/tracedParameters/key").asText());
    }

    /** Node crypto createHash, Hash.copy and createCipheriv; the single-quoted 'md5' resolves too. */
    @Test
    void javaScriptScanReportsNodeCrypto() throws Exception {
        // Two createHash calls: sha256 in digest and the single-quoted md5 in the top-level legacy
        // chain.
        Path output = scan("sample.js", """
                const crypto = require("crypto");

                function digest(data) {
                  const hash = crypto.createHash("sha256");
                  hash.update(data);
                  const snapshot = hash.copy();
                  return snapshot.digest("hex");
                }

                function encrypt(data, key, iv) {
                  const cipher = crypto.createCipheriv("aes-256-cbc", key, iv);
                  return Buffer.concat([cipher.update(data), cipher.final()]);
                }

                const legacy = crypto.createHash('md5').update('x').digest('hex');
                """);

        // Both hash algorithms appear because the source has both createHash calls.
        assertNodeCrypto(functions(output), Set.of("SHA-256", "MD5"));
    }

    /** TypeScript is scanned with the javascript rules and bound through normal:javascript: ids. */
    @Test
    void typeScriptScanReportsNodeCrypto() throws Exception {
        // Imports the functions by name and has no md5 line, so only SHA-256 is expected.
        Path output = scan("sample.ts", """
                import { createCipheriv, createHash, Hash } from "crypto";

                export function digest(data: string): string {
                  const hash: Hash = createHash("sha256");
                  hash.update(data);
                  const snapshot: Hash = hash.copy();
                  return snapshot.digest("hex");
                }

                export function encrypt(data: Buffer, key: Buffer, iv: Buffer): Buffer {
                  const cipher = createCipheriv("aes-256-cbc", key, iv);
                  return Buffer.concat([cipher.update(data), cipher.final()]);
                }
                """);

        assertNodeCrypto(functions(output), Set.of("SHA-256"));
    }

    /**
     * Shared by the JavaScript and TypeScript tests. hashAlgorithms is the exact set of algorithms
     * across all createHash entries, so a missing or extra algorithm fails.
     */
    private static void assertNodeCrypto(List<JsonNode> functions, Set<String> hashAlgorithms) {
        assertEquals(Set.of("node.crypto.createHash", "node.crypto.Hash.copy", "node.crypto.createCipheriv"),
                names(functions));
        assertEquals(hashAlgorithms, functions.stream()
                .filter(function -> "node.crypto.createHash".equals(function.at("/functionMetadata/name").asText()))
                .map(PythonGoJavaScriptScanTest::algorithm).collect(Collectors.toSet()));
        // The copy names no algorithm: it comes from the copied Hash (NodeContextRelationships).
        assertEquals("SHA-256", algorithm(function(functions, "node.crypto.Hash.copy")));
        JsonNode cipher = function(functions, "node.crypto.createCipheriv");
        assertEquals("AES", algorithm(cipher));
        assertEquals("SYMMETRIC_ENCRYPTION", cipher.path("operation").asText());
    }

    /** Scans one file written into the temp folder; returns the report folder. */
    private Path scan(String fileName, String source) throws Exception {
        // tempDir is fresh for each test, so the fixed output folder name never collides with
        // another scan.
        Path sample = Files.writeString(tempDir.resolve(fileName), source);
        Path output = tempDir.resolve("output");

        Result scan = ChildJvm.run(tempDir, ScannerServiceApplication.class,
                "--allerio-path", ENGINE, "-p", sample.toString(), "-o", output.toString());

        assertEquals(0, scan.exitCode(), scan.err());
        // Checks that every report exists before any test reads one, so a missing file fails here
        // with the folder named.
        for (String report : REPORTS) {
            assertTrue(Files.isRegularFile(output.resolve(report)), report + " in " + output);
        }
        return output;
    }

    private static List<JsonNode> functions(Path output) throws Exception {
        JsonNode functions = json(output.resolve("crypto-functions.json")).path("cryptoFunctions");
        // toList keeps report order, though the callers only filter or match by name.
        return StreamSupport.stream(functions.spliterator(), false).toList();
    }

    private static Set<String> names(List<JsonNode> functions) {
        return functions.stream().map(function -> function.at("/functionMetadata/name").asText())
                .collect(Collectors.toSet());
    }

    /** The one crypto function of that catalog name. */
    private static JsonNode function(List<JsonNode> functions, String name) {
        // Matches on the catalog name alone, and line and file are ignored.
        List<JsonNode> matches = functions.stream()
                .filter(function -> name.equals(function.at("/functionMetadata/name").asText())).toList();
        // Fails with every found name when the count is not exactly one, for example the two
        // Hash.Write entries.
        assertEquals(1, matches.size(), name + " in " + names(functions));
        return matches.get(0);
    }

    private static String algorithm(JsonNode function) {
        // at returns a missing node for an absent field, so a function with no affected algorithm
        // fails the equality checks instead of throwing.
        return function.at("/quantumVulnerability/affectedAlgorithm").asText();
    }

    /** The one operation group of that object name in operation-groups.json. */
    private static JsonNode group(Path output, String objectName) throws Exception {
        JsonNode groups = json(output.resolve("operation-groups.json")).path("operationGroups");
        // Matches on objectName exactly, so the name in the operation group must match the one the
        // caller asks for.
        List<JsonNode> matches = StreamSupport.stream(groups.spliterator(), false)
                .filter(group -> objectName.equals(group.path("objectName").asText())).toList();
        assertEquals(1, matches.size(), objectName + " among the groups of " + output);
        return matches.get(0);
    }

    private static List<String> texts(JsonNode array) {
        // An absent array yields an empty list, so containment checks on it fail instead of
        // throwing.
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).toList();
    }

    private static JsonNode json(Path file) throws Exception {
        // A new ObjectMapper on each call; a missing or malformed report throws and fails the
        // test.
        return new ObjectMapper().readTree(file.toFile());
    }
}
