/*
 * Carries a LicenseErrorCode alongside the message and optional cause. Because it extends
 * IllegalStateException, it is unchecked and propagates without a throws clause.
 */
package com.evnonex.codescanner.domain.model.licensing;

/** Expected user-facing license validation failure. */
public final class LicenseValidationException extends IllegalStateException {

    private final LicenseErrorCode errorCode;

    public LicenseValidationException(LicenseErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public LicenseValidationException(LicenseErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public LicenseErrorCode errorCode() {
        return errorCode;
    }
}
