package com.evnonex.codescanner.domain.model.licensing;

import java.nio.file.Path;

/**
 * Activation material used by license installation.
 *
 * @param licensePath on-disk license location
 * @param licenseContent signed license envelope text
 */
public record LicenseActivationRequest(Path licensePath, String licenseContent) {
}
