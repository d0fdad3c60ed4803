/*
 * Enumerates the failure codes carried by LicenseValidationException, so callers can branch on a
 * stable code instead of parsing the message text.
 */
package com.evnonex.codescanner.domain.model.licensing;

/** Stable machine-readable license failures. */
public enum LicenseErrorCode {
    LICENSE_REQUIRED,
    LICENSE_INVALID_FORMAT,
    LICENSE_KEY_MISMATCH,
    LICENSE_SIGNATURE_INVALID,
    LICENSE_PRODUCT_INVALID,
    LICENSE_TYPE_INVALID,
    LICENSE_NOT_YET_VALID,
    LICENSE_EXPIRED,
    LICENSE_ACTIVATION_WINDOW_ENDED,
    TRIAL_EXPIRED,
    BETA_NOT_STARTED,
    BETA_ENDED,
    CLOCK_ROLLBACK_DETECTED,
    REPOSITORY_LIMIT_EXCEEDED,

    FILE_LIMIT_EXCEEDED,
    PROJECT_REQUIRED,

    LICENSE_LEDGER_UNAVAILABLE
}
