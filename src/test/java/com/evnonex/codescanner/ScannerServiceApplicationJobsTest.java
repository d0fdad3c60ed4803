/*
 * Runs the scanner's main entry in a separate JVM for each call through ChildJvm.run, inside a
 * fresh temp directory per test, and checks the exit code, stdout and stderr. The exit codes
 * asserted are 0 for the help and about views, 2 for configuration errors and 3 for license
 * errors. Tests that expect no license first call assumeNoLicenseAtDefaultLocations, so they are
 * skipped instead of failing on a machine where a license is installed.
 */
package com.evnonex.codescanner;

import static com.evnonex.codescanner.ChildJvm.assumeNoLicenseAtDefaultLocations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.ChildJvm.Result;
import com.evnonex.codescanner.domain.model.licensing.LicenseEnvelope;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scanner CLI's jobs, each run through ScannerServiceApplication.main in a child JVM. */
class ScannerServiceApplicationJobsTest {

    /**
     * Help output and every configuration error must start with this line; the tests use
     * startsWith, so the rest of the help text can change freely.
     */
    private static final String USAGE = "Usage: java -jar <scanner>.jar [options] [project-path]";

    /**
     * JUnit gives each test its own directory; it is handed to the child JVM and holds the license
     * files and project folders the tests create.
     */
    @TempDir
    Path tempDir;

    /**
     * A new JVM per call keeps the exit code and output of each invocation separate from the test
     * runner and from other calls.
     */
    private Result scanner(String... args) throws Exception {
        return ChildJvm.run(tempDir, ScannerServiceApplication.class, args);
    }

    @Test
    void helpPrintsUsageWithoutTheDeveloperOption() throws Exception {
        Result help = scanner("--help");

        // Passing stderr as the failure message shows the child's error when the exit code is not
        // zero.
        assertEquals(0, help.exitCode(), help.err());
        assertTrue(help.out().startsWith(USAGE), help.out());
        assertTrue(help.out().contains("--license-status"), help.out());
        // Help must advertise --license-status but hide the developer-only skip option, which is
        // rejected outside developer mode in the configuration-error test.
        assertFalse(help.out().contains("--skip-allerio-execution"), help.out());
    }

    /** --about prints the status view, --about-properties the key=value view: two code paths. */
    @Test
    void aboutAndAboutPropertiesShowProductAndUnactivatedTrial() throws Exception {
        assumeNoLicenseAtDefaultLocations();

        Result about = scanner("--about");
        assertEquals(0, about.exitCode(), about.err());
        assertEquals(List.of("PostQ Code Scanner CLI", "======================"),
                about.out().lines().limit(2).toList(), about.out());
        for (String row : new String[] {
                "Version\\s+: 1\\.0\\.0", "BUILD\\s+: 1\\.0\\.0", "Release validity\\s+: Jan 1, 2026 \u2013 Jun 30, 2027",
                "Status\\s+: Not activated", "Trial period\\s+: 30 days after activation"}) {
            assertTrue(about.out().lines().anyMatch(line -> line.matches(row)), row + " in\n" + about.out());
        }

        Result properties = scanner("--about-properties");
        assertEquals(0, properties.exitCode(), properties.err());
        for (String line : new String[] {
                "productName=PostQ Code Scanner CLI", "version=1.0.0", "build=1.0.0",
                "releaseValidity=Jan 1, 2026 \u2013 Jun 30, 2027", "licenseStatus=Not activated",
                "trialPeriod=30 days after activation"}) {
            // The key=value view has no padding, so each expected line is compared exactly.
            assertTrue(properties.out().lines().anyMatch(line::equals), line + " in\n" + properties.out());
        }
    }

    /** No license, a junk file and a well-formed envelope fail at three different checks. */
    @Test
    void licenseStatusRefusesMissingJunkAndUnverifiableLicenses() throws Exception {
        assumeNoLicenseAtDefaultLocations();
        Result missing = scanner("--license-status");
        // All three cases exit with 3; only the bracketed error code shows which check failed.
        assertEquals(3, missing.exitCode());
        assertTrue(missing.err().startsWith("License error [LICENSE_REQUIRED]: No PostQ license found."), missing.err());

        Path junk = Files.writeString(tempDir.resolve("junk.lic"), "not a license");
        Result malformed = scanner("--license-status", "--license-file", junk.toString());
        assertEquals(3, malformed.exitCode());
        assertTrue(malformed.err().startsWith("License error [LICENSE_INVALID_FORMAT]: "), malformed.err());

        // Payload and signature are written as unpadded URL-safe Base64, the form the envelope
        // fields take here.
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        // The envelope has a format name, algorithm, a null third field, a minimal JSON payload
        // and a 256-byte signature, so parsing succeeds and the failure comes from signature
        // verification.
        LicenseEnvelope envelope = new LicenseEnvelope("POSTQ-LICENSE-V1", "SHA256withRSA", null,
                base64url.encodeToString("{\"licenseId\":\"test-license\"}".getBytes(StandardCharsets.UTF_8)),
                base64url.encodeToString(new byte[256]));
        Path wellFormed = Files.writeString(tempDir.resolve("envelope.lic"),
                new ObjectMapper().writeValueAsString(envelope));
        // Uses the joined --license-file=path form, covering it alongside the two-argument form
        // used for the junk file.
        Result unverifiable = scanner("--license-status", "--license-file=" + wellFormed);
        assertEquals(3, unverifiable.exitCode());
        // strip drops the trailing line break so the whole message can be compared exactly.
        assertEquals("License error [LICENSE_SIGNATURE_INVALID]: This scanner build has no license verification key,"
                + " so no license can be verified.", unverifiable.err().strip());
    }

    @Test
    void unknownOptionAndSkipAlleRioExecutionAreConfigurationErrors() throws Exception {
        Result unknown = scanner("--no-such-option");
        assertEquals(2, unknown.exitCode());
        assertEquals("Configuration error: Unknown option: --no-such-option", unknown.err().strip());
        // Even on a configuration error the usage text goes to stdout while the error goes to
        // stderr.
        assertTrue(unknown.out().startsWith(USAGE), unknown.out());

        // The option with the value true is rejected with exit 2, because developer mode is not
        // enabled in this run.
        Result skip = scanner("--skip-allerio-execution", "true");
        assertEquals(2, skip.exitCode());
        assertEquals("Configuration error: --skip-allerio-execution true is available only in developer mode",
                skip.err().strip());
        assertTrue(skip.out().startsWith(USAGE), skip.out());
    }

    @Test
    void folderScanWithoutLicenseIsRefused() throws Exception {
        assumeNoLicenseAtDefaultLocations();
        // A one-file Java project is enough to make this a folder scan.
        Path project = Files.createDirectories(tempDir.resolve("project"));
        Files.writeString(project.resolve("Sample.java"), "class Sample {}\n");
        // The output directory is not created beforehand, so its absence afterwards shows the
        // refusal happens before anything is written.
        Path output = tempDir.resolve("output");

        Result scan = scanner("-p", project.toString(), "-o", output.toString());

        assertEquals(3, scan.exitCode());
        assertTrue(scan.err().startsWith("License error [LICENSE_REQUIRED]: A PostQ license is required for folder"
                + " or project scans."), scan.err());
        assertFalse(Files.exists(output));
    }
}
