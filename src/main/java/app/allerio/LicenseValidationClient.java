/*
 * Wraps a required LicenseGate in a public final field, rejecting null at construction with a
 * NullPointerException that names the field.
 */
package app.allerio;

import java.util.Objects;

public final class LicenseValidationClient {
    public final LicenseGate licenseValidationService;

    public LicenseValidationClient(LicenseGate licenseValidationService) {
        this.licenseValidationService = Objects.requireNonNull(licenseValidationService, "licenseValidationService is required");
    }
}
