package com.evnonex.codescanner.domain.model.licensing;

import java.time.Instant;

/**
 * Result of validating a signed license at one trusted UTC instant.
 *
 * @param developerMode whether enforcement was bypassed
 * @param unlicensedMode whether the signed trial was bypassed for reduced local scans
 * @param licenseId signed license identifier
 * @param activationStartsAt signed trial window start
 * @param activationEndsAt signed trial window end
 * @param activatedAt local activation time used by this run
 * @param validUntil effective trial end after activation duration and beta limits
 * @param trialDurationDays per-license trial duration
 * @param repositoriesUsed counted repositories after this run
 * @param repositoryLimit signed repository limit
 * @param eligibleFiles current repository file count
 * @param fileLimit signed per-repository file limit
 */
public record LicenseValidationResult(
        boolean developerMode,
        boolean unlicensedMode,
        String licenseId,
        Instant activationStartsAt,
        Instant activationEndsAt,
        Instant activatedAt,
        Instant validUntil,
        int trialDurationDays,
        int repositoriesUsed,
        int repositoryLimit,
        int eligibleFiles,
        int fileLimit
) {
    /**
     * Bypass result with no license data, no times and all counts zero.
     */
    public static LicenseValidationResult development() {
        return new LicenseValidationResult(
                true,
                false,
                "development-bypass",
                null,
                null,
                null,
                null,
                0,
                0,
                0,
                0,
                0
        );
    }

    /**
     * Reduced scan without a signed trial. Only the file counts are meaningful.
     */
    public static LicenseValidationResult unlicensed(int eligibleFiles, int fileLimit) {
        return new LicenseValidationResult(
                false,
                true,
                "unlicensed-file-scan",
                null,
                null,
                null,
                null,
                0,
                0,
                0,
                eligibleFiles,
                fileLimit
        );
    }

    /**
     * True only for a signed trial, and false for both the bypass and the unlicensed result.
     */
    public boolean enforced() {
        return !developerMode && !unlicensedMode;
    }
}
