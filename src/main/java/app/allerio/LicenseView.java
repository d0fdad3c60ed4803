/*
 * Holds display-ready license details as strings, set once through the constructor and read
 * through getters. The two activation fields are public final and are read directly by
 * ConsoleReporter.describeValidity. Values are preformatted, with placeholders such as an em dash
 * standing for absent data, so readers print them without further conversion.
 */
package app.allerio;

public final class LicenseView {
    private String productName;
    private String productVersion;
    private String licensee;
    private String status;
    private String expiresAt;
    private String issuedAt;
    private String licenseId;
    public final String activationStartsAt;
    public final String activationEndsAt;
    private String activatedAt;
    private String activatedUntil;
    private String trialDuration;
    private String repositoryUsage;
    private String fileUsage;

    /**
     * Takes fourteen strings by position. issuedAt comes before expiresAt and status after both,
     * which differs from the field order, and swapping two arguments still compiles.
     */
    public LicenseView(String productName, String productVersion, String licensee, String issuedAt,
            String expiresAt, String status, String licenseId, String activationStartsAt, String activationEndsAt,
            String activatedAt, String activatedUntil, String trialDuration,
            String repositoryUsage, String fileUsage) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.licensee = licensee;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.status = status;
        this.licenseId = licenseId;
        this.activationStartsAt = activationStartsAt;
        this.activationEndsAt = activationEndsAt;
        this.activatedAt = activatedAt;
        this.activatedUntil = activatedUntil;
        this.trialDuration = trialDuration;
        this.repositoryUsage = repositoryUsage;
        this.fileUsage = fileUsage;
    }

    public final String getProductName() {
        return productName;
    }

    public final String getProductVersion() {
        return productVersion;
    }

    public final String getLicensee() {
        return licensee;
    }

    public final String getIssuedAt() {
        return issuedAt;
    }

    public final String getExpiresAt() {
        return expiresAt;
    }

    public final String getStatus() {
        return status;
    }

    public final String getLicenseId() {
        return licenseId;
    }

    public final String getActivatedAt() {
        return activatedAt;
    }

    public final String getActivatedUntil() {
        return activatedUntil;
    }

    public final String getTrialDuration() {
        return trialDuration;
    }

    public final String getRepositoryUsage() {
        return repositoryUsage;
    }

    public final String getFileUsage() {
        return fileUsage;
    }
}
