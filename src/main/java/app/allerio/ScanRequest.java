/*
 * Bundles the scan runner, which must not be null, with an optional library prepass reference. The
 * only constructor sets the prepass flag to true whether or not a reference is given.
 */
package app.allerio;

import java.util.Objects;

public final class ScanRequest {
    public final AlleRioScanRunner scanRunner;
    public final ConfigurationSourceRef libraryPrepass;
    public final boolean libraryPrepassEnabled;

    /**
     * libraryPrepass may be null; only scanRunner is checked.
     */
    public ScanRequest(AlleRioScanRunner scanRunner, ConfigurationSourceRef libraryPrepass) {
        this.scanRunner = Objects.requireNonNull(scanRunner);
        this.libraryPrepass = libraryPrepass;
        this.libraryPrepassEnabled = true;
    }
}
