package com.evnonex.codescanner.domain.model.licensing;

import java.time.Instant;

/**
 * Build-time enforcement policy.
 *
 * @param developerMode true bypasses licensing for local developer execution
 * @param betaStartsAt optional inclusive beta-window start
 * @param betaEndsAt optional inclusive beta-window end
 */
public record LicensePolicy(
        boolean developerMode,
        Instant betaStartsAt,
        Instant betaEndsAt,
        int trialDurationDays
) {
    /**
     * Upper bound on a signed trial duration when the three-argument constructor is used.
     */
    private static final int DEFAULT_TRIAL_DURATION_DAYS = 15;

    public LicensePolicy(boolean developerMode, Instant betaStartsAt, Instant betaEndsAt) {
        this(developerMode, betaStartsAt, betaEndsAt, DEFAULT_TRIAL_DURATION_DAYS);
    }

    /**
     * Bypass policy with no beta window. It still carries the default duration for claim checks.
     */
    public static LicensePolicy development() {
        return new LicensePolicy(true, null, null);
    }

    public boolean enforced() {
        return !developerMode;
    }
}
