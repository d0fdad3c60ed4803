/*
 * Runs the scanner application end to end on single-file samples in C, C++, C# and Rust and checks
 * its JSON reports. Each test writes a sample into the JUnit temporary folder and launches the
 * application in a child JVM, passing the engine path, the sample and an output folder. The run
 * must exit with code 0 and produce every expected report file. The assertions then read
 * crypto-functions.json, grouped by catalog function name, and for Rust also
 * operation-groups.json. C and C++ share one source text and one assertion helper, so those two
 * tests differ only in the file name.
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
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans one C, C++, C# and Rust file end to end: the real program in a child JVM, the engine
 * stand-in stubs/allerio (semgrep on PATH), the rules under postq-pqc-rules/{c,cpp,csharp,rust}
 * and the packaged catalog.
 */
class CCppCSharpRustScanTest {

    /**
     * The engine path passed to --allerio-path on every scan.
     */
    private static final String ENGINE = "stubs/allerio";
    /**
     * Every scan must produce all seven of these files in the output folder, or the test fails
     * before any content is checked.
     */
    private static final List<String> REPORTS = List.of("findings.json", "crypto-functions.json",
            "operation-groups.json", "crypto-finding-assessment.json", "cbom.json", "results.sarif",
            "manifest.json");
    /** Valid as C and as C++. */
    private static final String OPENSSL_AND_LIBGCRYPT = """
            #include <openssl/evp.h>
            #include <gcrypt.h>

            int encrypt_gcm(const unsigned char *key, const unsigned char *iv,
                            const unsigned char *in, int inlen, unsigned char *out)
            {
                EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
                int len = 0;
                EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv);
                EVP_EncryptUpdate(ctx, out, &len, in, inlen);
                EVP_CIPHER_CTX_free(ctx);
                return len;
            }

            void open_ecb(void)
            {
                gcry_cipher_hd_t hd;
                gcry_cipher_open(&hd, GCRY_CIPHER_AES256, GCRY_CIPHER_MODE_ECB, 0);
                gcry_cipher_close(hd);
            }
            """;

    @TempDir
    Path tempDir;

    @BeforeEach
    void noLicense() {
        assumeNoLicenseAtDefaultLocations();
    }

    @Test
    void cScanReportsOpenSslGcmContextAndLibgcryptEcb() throws Exception {
        // Only the file name differs from the C++ test, so the extension is all that distinguishes
        // the two runs.
        assertOpenSslAndLibgcrypt(scan("sample.c", OPENSSL_AND_LIBGCRYPT));
    }

    @Test
    void cppScanReportsOpenSslGcmContextAndLibgcryptEcb() throws Exception {
        assertOpenSslAndLibgcrypt(scan("sample.cpp", OPENSSL_AND_LIBGCRYPT));
    }

    @Test
    void csharpScanReportsWeakHashesHmacKeyLiteralAndHmacComputeHash() throws Exception {
        // One method each for MD5, SHA-1 and an HMAC whose key is an inline byte array.
        Map<String, List<JsonNode>> functions = functionsByName(scan("Sample.cs", """
                using System.Security.Cryptography;

                public class Sample
                {
                    public byte[] Md5(byte[] data)
                    {
                        MD5 md5 = MD5.Create();
                        return md5.ComputeHash(data);
                    }

                    public byte[] Sha1(byte[] data)
                    {
                        using (SHA1 sha = SHA1.Create())
                        {
                            return sha.ComputeHash(data);
                        }
                    }

                    public byte[] Mac(byte[] data)
                    {
                        var hmac = new HMACSHA256(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
                        return hmac.ComputeHash(data);
                    }
                }
                """));

        String prefix = "System.Security.Cryptography.";
        // The ComputeHash calls on the MD5, SHA1 and HMACSHA256 objects all map to one entry,
        // HashAlgorithm.ComputeHash, so six calls give exactly four names.
        assertEquals(Set.of(prefix + "MD5.Create", prefix + "SHA1.Create", prefix + "HMACSHA256.HMACSHA256",
                prefix + "HashAlgorithm.ComputeHash"), functions.keySet());
        JsonNode md5 = functions.get(prefix + "MD5.Create").get(0);
        assertEquals("MD5", md5.at("/algorithmInventory/algorithmFamily").asText());
        // MD5 must be rated HIGH in the report's risk block.
        assertEquals("HIGH", md5.at("/risk/riskLevel").asText());
        assertEquals("SHA-1", functions.get(prefix + "SHA1.Create").get(0)
                .at("/algorithmInventory/algorithmFamily").asText());
        // CsharpKeyLiteralCweRule: the HMAC key is a byte-array literal.
        JsonNode hmac = functions.get(prefix + "HMACSHA256.HMACSHA256").get(0);
        // texts turns the JSON array into strings so that contains can look for the CWE id.
        assertTrue(texts(hmac.at("/risk/cwes")).contains("CWE-321"), hmac.toString());
        // CSharpContextClassifier: ComputeHash on the HMAC object is a MAC operation.
        assertTrue(functions.get(prefix + "HashAlgorithm.ComputeHash").stream().anyMatch(computeHash ->
                        "MAC".equals(computeHash.path("operation").asText())
                                && hmac.path("groupId").asText().equals(computeHash.path("groupId").asText())),
                functions.toString());
    }

    @Test
    void rustScanReportsSha256AndAes256Gcm() throws Exception {
        // One hashing function using both a hasher object and a one-shot digest, and one AES-GCM
        // encryption with no literal key size or mode argument.
        Path output = scan("main.rs", """
                use aes_gcm::{aead::{Aead, KeyInit}, Aes256Gcm, Nonce};
                use sha2::{Digest, Sha256};

                fn hash(data: &[u8]) -> Vec<u8> {
                    let mut hasher = Sha256::new();
                    hasher.update(data);
                    let once = Sha256::digest(data);
                    hasher.finalize().to_vec()
                }

                fn encrypt(key: &[u8; 32], nonce: &[u8; 12], data: &[u8]) -> Vec<u8> {
                    let cipher = Aes256Gcm::new(key.into());
                    cipher.encrypt(Nonce::from_slice(nonce), data).unwrap()
                }
                """);

        // Only these three calls are expected as function names; update, finalize, encrypt and
        // from_slice are not.
        assertEquals(Set.of("Sha256::new", "Sha256::digest", "Aes256Gcm::new"), functionsByName(output).keySet());
        JsonNode groups = json(output.resolve("operation-groups.json")).path("operationGroups");
        // Groups are keyed by the algorithm name in their inventory: SHA-256 is expected in two
        // separate groups, while AES forms one.
        Map<String, List<JsonNode>> byAlgorithm = StreamSupport.stream(groups.spliterator(), false)
                .collect(Collectors.groupingBy(group -> group.at("/algorithmInventory/algorithm").asText()));
        assertEquals(Set.of("SHA-256", "AES"), byAlgorithm.keySet());
        assertEquals(2, byAlgorithm.get("SHA-256").size());
        JsonNode aes = byAlgorithm.get("AES").get(0);
        // No argument in the sample states GCM or 256, yet both must appear in the AES group's
        // traced parameters.
        assertEquals("GCM", aes.at("/tracedParameters/mode").asText(), aes.toString());
        assertEquals("256", aes.at("/tracedParameters/keySize").asText(), aes.toString());
    }

    /** OpenSslContextParameters fills AES/GCM/256 from EVP_aes_256_gcm(); LibgcryptCipherRule flags ECB. */
    private static void assertOpenSslAndLibgcrypt(Path output) throws Exception {
        // Only the EVP init call and gcry_cipher_open are expected; the context new and free
        // calls, the update and the close are not.
        Map<String, List<JsonNode>> functions = functionsByName(output);
        assertEquals(Set.of("EVP_EncryptInit_ex", "gcry_cipher_open"), functions.keySet());
        JsonNode evp = functions.get("EVP_EncryptInit_ex").get(0);
        assertEquals("AES", evp.at("/algorithmInventory/algorithm").asText(), evp.toString());
        // The mode is expected in lower case here, while the Rust test expects GCM in upper case
        // in the operation groups.
        assertEquals("gcm", evp.at("/algorithmInventory/mode").asText(), evp.toString());
        assertEquals("256", evp.at("/algorithmInventory/parameterSetIdentifier").asText(), evp.toString());
        JsonNode gcrypt = functions.get("gcry_cipher_open").get(0);
        assertEquals("AES", gcrypt.at("/algorithmInventory/algorithmFamily").asText(), gcrypt.toString());
        // The ECB mode comes from the gcry_cipher_open mode argument, and CWE-327 is expected with
        // it.
        assertEquals("ecb", gcrypt.at("/algorithmInventory/mode").asText(), gcrypt.toString());
        assertTrue(texts(gcrypt.at("/risk/cwes")).contains("CWE-327"), gcrypt.toString());
    }

    /** Writes the sample into the temp folder, scans it and returns the report folder. */
    private Path scan(String fileName, String source) throws Exception {
        // The sample keeps its given name so that its extension reaches the scanner.
        Path sample = Files.writeString(tempDir.resolve(fileName), source);
        Path output = tempDir.resolve("output");

        // The child JVM runs the real main class with the engine path, the sample as -p and the
        // output folder as -o; tempDir is passed as ChildJvm.run's first argument.
        Result scan = ChildJvm.run(tempDir, ScannerServiceApplication.class,
                "--allerio-path", ENGINE, "-p", sample.toString(), "-o", output.toString());

        // The child's stderr is the failure message, so a non-zero exit shows what went wrong.
        assertEquals(0, scan.exitCode(), scan.err());
        // Each report's existence is checked before any content is read.
        for (String report : REPORTS) {
            assertTrue(Files.isRegularFile(output.resolve(report)), report + " in " + output);
        }
        return output;
    }

    /** crypto-functions.json entries keyed by their catalog function name. */
    private static Map<String, List<JsonNode>> functionsByName(Path output) throws Exception {
        // path gives a missing node instead of null when the key is absent, so the stream then
        // yields an empty map rather than throwing.
        JsonNode functions = json(output.resolve("crypto-functions.json")).path("cryptoFunctions");
        return StreamSupport.stream(functions.spliterator(), false)
                .collect(Collectors.groupingBy(function -> function.at("/functionMetadata/name").asText()));
    }

    /**
     * Reads each array element as text; a missing node yields an empty list.
     */
    private static List<String> texts(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).toList();
    }

    private static JsonNode json(Path file) throws Exception {
        // A new ObjectMapper is made per call, and each call parses the whole file into a tree.
        return new ObjectMapper().readTree(file.toFile());
    }
}
