/*
 * Checks a signed trial license against the build policy, the locally recorded usage and a given
 * UTC instant. It returns a LicenseValidationResult, or it throws LicenseValidationException with
 * a specific code at the first rule that fails. The public methods share one order: payload claims
 * first, then the beta window and the activation instant, then the trial end and the
 * clock-rollback check; validate then adds the file and repository limits. The class keeps no
 * instance state and never modifies the usage it is given.
 */
package com.evnonex.codescanner.domain.model.licensing;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stateless trial validator.
 */
public final class LicenseValidator {

    /**
     * Compared exactly and case-sensitively with the payload's product and type, which
     * LicensePayload has already trimmed.
     */
    public static final String PRODUCT = "POSTQ_CODE_SCANNER";
    public static final String TRIAL_TYPE = "TRIAL";

    private static final Duration CLOCK_ROLLBACK_TOLERANCE = Duration.ofMinutes(5);

    /**
     * Performs the full check for one scan. It rejects a repository over the signed file limit and
     * rejects a new fingerprint once the repository limit is full. The reported count includes
     * this repository, but the fingerprint set held in usage is left unchanged.
     */
    public LicenseValidationResult validate(
            LicensePayload payload,
            LicensePolicy policy,
            LicenseUsage usage,
            String repositoryFingerprint,
            int eligibleFiles,
            Instant now
    ) {
        // Claims go first, so a malformed payload, including unparseable or reversed dates, fails
        // with LICENSE_INVALID_FORMAT before any time check depends on those dates.
        validateClaims(payload, policy);
        Instant activatedAt = resolveActivation(payload, policy, usage, now);
        Instant validUntil = effectiveEnd(payload, policy, activatedAt);
        validateTrialTime(activatedAt, validUntil, now);
        // Runs after the expiry check, so when both apply, TRIAL_EXPIRED is reported rather than
        // CLOCK_ROLLBACK_DETECTED.
        validateClock(usage, now);
        validateFileLimit(payload, eligibleFiles);
        Set<String> repositories = validatedRepositories(payload, usage, repositoryFingerprint);
        return result(
                payload,
                policy,
                activatedAt,
                validUntil,
                repositories.size(),
                eligibleFiles
        );
    }

    /**
     * Runs the time checks without a repository, so no file or repository limit applies. It
     * reports eligibleFiles as 0 and takes the repository count unchanged from usage.
     */
    public LicenseValidationResult validateActivation(
            LicensePayload payload,
            LicensePolicy policy,
            LicenseUsage usage,
            Instant now
    ) {
        validateClaims(payload, policy);
        Instant activatedAt = resolveActivation(payload, policy, usage, now);
        Instant validUntil = effectiveEnd(payload, policy, activatedAt);
        validateTrialTime(activatedAt, validUntil, now);
        validateClock(usage, now);
        return result(
                payload,
                policy,
                activatedAt,
                validUntil,
                usage.repositoryFingerprints().size(),
                0
        );
    }

    /**
     * Like validateActivation, but it tolerates a license that was never activated. The beta
     * window, the activation window and the clock are still checked. With no recorded activation,
     * the result has null activatedAt and validUntil, and no expiry check runs.
     */
    public LicenseValidationResult inspectActivation(
            LicensePayload payload,
            LicensePolicy policy,
            LicenseUsage usage,
            Instant now
    ) {
        validateClaims(payload, policy);
        Instant activatedAt = resolveActivation(payload, policy, usage, now);
        validateClock(usage, now);
        // In this branch resolveActivation returned now; that value is discarded, so the result
        // reports no activation.
        if (usage.activatedAt() == null) {
            return result(
                    payload,
                    policy,
                    null,
                    null,
                    usage.repositoryFingerprints().size(),
                    0
            );
        }
        Instant validUntil = effectiveEnd(payload, policy, activatedAt);
        validateTrialTime(activatedAt, validUntil, now);
        return result(
                payload,
                policy,
                activatedAt,
                validUntil,
                usage.repositoryFingerprints().size(),
                0
        );
    }

    /**
     * A stored activation wins over the signed window, so once usage has activatedAt, the
     * notBefore to notAfter range no longer blocks here. effectiveEnd still caps the trial at
     * notAfter. The beta window is checked in every case.
     */
    private Instant resolveActivation(
            LicensePayload payload,
            LicensePolicy policy,
            LicenseUsage usage,
            Instant now
    ) {
        validateBetaWindow(policy, now);
        if (usage.activatedAt() != null) {
            return usage.activatedAt();
        }
        Instant start = LicenseTime.parseStart(payload.notBefore());
        Instant end = LicenseTime.parseEnd(payload.notAfter());
        // Both bounds are inclusive: a now equal to the start or the end passes, because only a
        // strict isBefore or isAfter fails.
        if (now.isBefore(start)) {
            fail(
                    LicenseErrorCode.LICENSE_NOT_YET_VALID,
                    "Activation window starts at " + start + "; current UTC time is " + now + "."
            );
        }
        if (now.isAfter(end)) {
            fail(
                    LicenseErrorCode.LICENSE_ACTIVATION_WINDOW_ENDED,
                    "Activation window ended at " + end + "; current UTC time is " + now + "."
            );
        }
        return now;
    }

    private void validateBetaWindow(LicensePolicy policy, Instant now) {
        if (policy.betaStartsAt() != null && now.isBefore(policy.betaStartsAt())) {
            fail(
                    LicenseErrorCode.BETA_NOT_STARTED,
                    "Beta window starts at " + policy.betaStartsAt()
                            + "; current UTC time is " + now + "."
            );
        }
        if (policy.betaEndsAt() != null && now.isAfter(policy.betaEndsAt())) {
            fail(
                    LicenseErrorCode.BETA_ENDED,
                    "Beta window ended at " + policy.betaEndsAt()
                            + "; current UTC time is " + now + "."
            );
        }
    }

    private void validateTrialTime(Instant activatedAt, Instant expiresAt, Instant now) {
        if (now.isAfter(expiresAt)) {
            fail(
                    LicenseErrorCode.TRIAL_EXPIRED,
                    "Trial activated at " + activatedAt + " and expired at "
                            + expiresAt + "; current UTC time is " + now + "."
            );
        }
    }

    private void validateClock(LicenseUsage usage, Instant now) {
        // Allows up to five minutes of backward drift. With lastSeen at 12:00:00, a now of
        // 11:55:00 passes, since 12:00:00 is not before 12:00:00, while a now of 11:54:59 fails. A
        // null lastSeen skips the check.
        if (usage.lastSeen() != null && now.plus(CLOCK_ROLLBACK_TOLERANCE).isBefore(usage.lastSeen())) {
            fail(
                    LicenseErrorCode.CLOCK_ROLLBACK_DETECTED,
                    "Current UTC time " + now
                            + " is more than five minutes before last trusted time "
                            + usage.lastSeen() + "."
            );
        }
    }

    /**
     * A count equal to the limit passes; only a count strictly above it fails.
     */
    private void validateFileLimit(LicensePayload payload, int eligibleFiles) {
        if (eligibleFiles > payload.maxFilesPerRepository()) {
            fail(
                    LicenseErrorCode.FILE_LIMIT_EXCEEDED,
                    "Repository contains " + eligibleFiles
                            + " eligible source files; license limit is "
                            + payload.maxFilesPerRepository() + "."
            );
        }
    }

    private Set<String> validatedRepositories(
            LicensePayload payload,
            LicenseUsage usage,
            String repositoryFingerprint
    ) {
        LinkedHashSet<String> repositories = new LinkedHashSet<>(usage.repositoryFingerprints());
        // A fingerprint already counted is accepted even when the limit is full; a new one is
        // refused once the size reaches maxRepositories. Example: with a limit of 3 and 3 stored
        // fingerprints, a stored one passes and a fourth fails.
        if (!repositories.contains(repositoryFingerprint)
                && repositories.size() >= payload.maxRepositories()) {
            fail(
                    LicenseErrorCode.REPOSITORY_LIMIT_EXCEEDED,
                    "Trial repository limit of " + payload.maxRepositories()
                            + " has been reached."
            );
        }
        // Only the local copy changes, and a repeated fingerprint leaves its size unchanged.
        repositories.add(repositoryFingerprint);
        return repositories;
    }

    /**
     * The trial ends at the earliest of three bounds: the end of the UTC day trialDurationDays - 1
     * after the activation date, the end of notAfter, and the policy's beta end if one is set.
     * Example: with 15 days, any activation on day D ends at the close of day D+14, so the
     * activation day counts as day one.
     */
    private Instant effectiveEnd(
            LicensePayload payload,
            LicensePolicy policy,
            Instant activatedAt
    ) {
        LocalDate activationDate = LocalDate.ofInstant(activatedAt, ZoneOffset.UTC);
        Instant activationLimit = LicenseTime.parseEnd(activationDate
                .plusDays(payload.trialDurationDays() - 1L)
                .toString());
        Instant licenseLimit = LicenseTime.parseEnd(payload.notAfter());
        return earlier(activationLimit, earlier(licenseLimit, policy.betaEndsAt()));
    }

    /**
     * A null limit means no cap; otherwise the earlier instant is returned, and the limit is
     * returned on a tie.
     */
    private Instant earlier(Instant candidate, Instant limit) {
        return limit == null || candidate.isBefore(limit) ? candidate : limit;
    }

    private LicenseValidationResult result(
            LicensePayload payload,
            LicensePolicy policy,
            Instant activatedAt,
            Instant validUntil,
            int repositoriesUsed,
            int eligibleFiles
    ) {
        // The window bounds are parsed again from the payload. unlicensedMode is false, and
        // developerMode is copied from the policy.
        return new LicenseValidationResult(
                policy.developerMode(),
                false,
                payload.licenseId(),
                LicenseTime.parseStart(payload.notBefore()),
                LicenseTime.parseEnd(payload.notAfter()),
                activatedAt,
                validUntil,
                payload.trialDurationDays(),
                repositoriesUsed,
                payload.maxRepositories(),
                eligibleFiles,
                payload.maxFilesPerRepository()
        );
    }

    private void validateClaims(LicensePayload payload, LicensePolicy policy) {
        if (payload.licenseVersion() != 1) {
            fail(
                    LicenseErrorCode.LICENSE_INVALID_FORMAT,
                    "Unsupported license version: " + payload.licenseVersion() + "."
            );
        }
        if (!PRODUCT.equals(payload.product())) {
            fail(
                    LicenseErrorCode.LICENSE_PRODUCT_INVALID,
                    "License product is " + payload.product() + "; expected " + PRODUCT + "."
            );
        }
        if (!TRIAL_TYPE.equals(payload.type())) {
            fail(
                    LicenseErrorCode.LICENSE_TYPE_INVALID,
                    "License type is " + payload.type() + "; this build accepts only " + TRIAL_TYPE + "."
            );
        }
        // The signed duration must be from 1 through the policy's value. Because LicensePayload
        // turns 0 into 15, a payload that omits it passes only when the policy allows at least 15
        // days.
        if (payload.trialDurationDays() <= 0
                || payload.trialDurationDays() > policy.trialDurationDays()) {
            fail(
                    LicenseErrorCode.LICENSE_INVALID_FORMAT,
                    "Signed trial duration is " + payload.trialDurationDays()
                            + " days; build policy permits 1 through "
                            + policy.trialDurationDays() + " days."
            );
        }
        validateLimitsAndDates(payload);
    }

    private void validateLimitsAndDates(LicensePayload payload) {
        // features must contain the exact string ALL; any list without it is rejected as a format
        // error.
        if (payload.maxRepositories() <= 0
                || payload.maxFilesPerRepository() <= 0
                || !payload.features().contains("ALL")) {
            fail(LicenseErrorCode.LICENSE_INVALID_FORMAT, "License limits or features are invalid.");
        }
        Instant start = LicenseTime.parseStart(payload.notBefore());
        Instant end = LicenseTime.parseEnd(payload.notAfter());
        // Equal start and end are accepted; for a plain date, such a window covers that whole UTC
        // day.
        if (end.isBefore(start)) {
            fail(
                    LicenseErrorCode.LICENSE_INVALID_FORMAT,
                    "Activation window end " + end + " is before start " + start + "."
            );
        }
    }

    /**
     * Always throws, so the code after each fail call runs only when that call's condition was
     * false.
     */
    private void fail(LicenseErrorCode errorCode, String message) {
        throw new LicenseValidationException(errorCode, message);
    }
}
