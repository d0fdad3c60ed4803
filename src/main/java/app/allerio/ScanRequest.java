package app.allerio;

import java.util.Objects;

public final class ScanRequest {
    public final AlleRioScanRunner scope;
    public final ConfigurationSourceRef option;
    public final boolean enabled;

    /**
     * option may be null; only scope is checked.
     */
    public ScanRequest(AlleRioScanRunner scope, ConfigurationSourceRef option) {
        this.scope = Objects.requireNonNull(scope);
        this.option = option;
        this.enabled = true;
    }
}
