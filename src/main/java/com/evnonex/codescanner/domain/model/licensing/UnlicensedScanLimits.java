package com.evnonex.codescanner.domain.model.licensing;

/**
 * Constants for the reduced local scan allowed without a signed trial.
 */
public final class UnlicensedScanLimits {

    /**
     * File ceiling for a scan run without a signed trial.
     */
    public static final int MAX_SOURCE_FILES = 5;

    private UnlicensedScanLimits() { }
}
