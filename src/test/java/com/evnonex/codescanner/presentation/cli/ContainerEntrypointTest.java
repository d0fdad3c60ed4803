/*
 * Runs the container entry point in a child JVM per call, inside a fresh temp directory, and
 * checks its output and exit codes. --about works without license acceptance, any other call
 * lacking --license-accepted fails with exit 64 and prints nothing to stdout, and --license and
 * --notices report that no legal files exist.
 */
package com.evnonex.codescanner.presentation.cli;

import static com.evnonex.codescanner.ChildJvm.assumeNoLicenseAtDefaultLocations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.evnonex.codescanner.ChildJvm;
import com.evnonex.codescanner.ChildJvm.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The container front door, run through ContainerEntrypoint.main in a child JVM. */
class ContainerEntrypointTest {

    @TempDir
    Path tempDir;

    private Result entrypoint(String... args) throws Exception {
        return ChildJvm.run(tempDir, ContainerEntrypoint.class, args);
    }

    @Test
    void aboutRunsWithoutAcceptance() throws Exception {
        assumeNoLicenseAtDefaultLocations();
        // No --license-accepted flag is passed, yet the about view still runs and exits 0.
        Result about = entrypoint("--about");

        assertEquals(0, about.exitCode(), about.err());
        assertEquals("PostQ Code Scanner CLI", about.out().lines().findFirst().orElse(""), about.out());
        assertTrue(about.out().lines().anyMatch(line -> line.matches("Status\\s+: Not activated")), about.out());
    }

    @Test
    void anyOtherCallWithoutAcceptanceIsAUsageError() throws Exception {
        Result help = entrypoint("--help");

        // Even --help is refused without acceptance, with exit code 64 instead of the scanner's
        // own codes.
        assertEquals(64, help.exitCode());
        assertEquals(List.of("License acceptance required.", "To run a scan, pass --license-accepted."),
                help.err().lines().limit(2).toList(), help.err());
        // The refusal happens before any help or usage text reaches stdout.
        assertEquals("", help.out());
    }

    /** The legal-file directory is fixed to /licenses (LegalNoticeLoader); only its absence is testable. */
    @Test
    void licenseAndNoticesReportMissingLegalFiles() throws Exception {
        // Skipped where /licenses exists, because real legal files there would change the expected
        // output.
        assumeFalse(Files.exists(Path.of("/licenses")), "/licenses exists here");

        for (String flag : new String[] {"--license", "--notices"}) {
            Result legal = entrypoint(flag);
            assertEquals(0, legal.exitCode(), flag + ": " + legal.err());
            // Both flags print the same single line, compared exactly including the platform line
            // separator.
            assertEquals("No legal files were found under /licenses." + System.lineSeparator(), legal.out(), flag);
        }
    }
}
