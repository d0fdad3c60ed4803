package app.allerio;

import java.util.Objects;

/**
 * Holds the required LicenseGate that authorizes scans. Construction fails at once if it is null.
 */
public final class LicenseContext {
    public final LicenseGate licenseValidationService;

    public LicenseContext(LicenseGate licenseValidationService) {
        this.licenseValidationService = Objects.requireNonNull(licenseValidationService, "licenseValidationService is required");
    }
}
