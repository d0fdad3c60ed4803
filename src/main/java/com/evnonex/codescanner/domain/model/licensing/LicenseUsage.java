package com.evnonex.codescanner.domain.model.licensing;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Local activation and repository-usage state.
 *
 * @param activatedAt trial activation timestamp
 * @param lastSeen last trusted validation timestamp
 * @param repositoryFingerprints scanned repositories counted toward the limit
 */
public record LicenseUsage(
        Instant activatedAt,
        Instant lastSeen,
        Set<String> repositoryFingerprints
) {
    /**
     * Usage recorded before activation was tracked. activatedAt stays null, so the next validation
     * starts the activation.
     */
    public LicenseUsage(Instant lastSeen, Set<String> repositoryFingerprints) {
        this(null, lastSeen, repositoryFingerprints);
    }

    /**
     * Takes a mutable copy so the caller's set cannot change the record, and null means no
     * repositories yet.
     */
    public LicenseUsage {
        repositoryFingerprints = repositoryFingerprints == null
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(repositoryFingerprints);
    }

    /** Returns a copy of the counted repository fingerprints. */
    @Override
    public Set<String> repositoryFingerprints() {
        // Returns a fresh copy each call, so callers can add to it without changing this record.
        return new LinkedHashSet<>(repositoryFingerprints);
    }
}
