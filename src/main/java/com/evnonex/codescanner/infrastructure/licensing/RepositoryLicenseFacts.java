/*
 * Holds the repository fingerprint and the eligible source-file count that
 * RepositoryLicenseFactCollector.collect produces; both are set once in the constructor and only
 * read afterwards.
 */
package com.evnonex.codescanner.infrastructure.licensing;

/** Immutable repository facts used for license usage accounting. */
public final class RepositoryLicenseFacts {
    private final String fingerprint;

    private final int eligibleFiles;

    public RepositoryLicenseFacts(final String fingerprint, final int eligibleFiles) {
        this.fingerprint = fingerprint;
        this.eligibleFiles = eligibleFiles;
    }

    public final String fingerprint() {
        return fingerprint;
    }

    public final int eligibleFiles() {
        return eligibleFiles;
    }
}
