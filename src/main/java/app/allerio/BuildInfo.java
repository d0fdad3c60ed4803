/*
 * Immutable holder for packaged build metadata. Its fields are public and final, and getters are
 * provided for the string fields only.
 */
package app.allerio;

public final class BuildInfo {
    public final String productName;
    public final String productVersion;
    public final String buildVersion;
    public final boolean developerMode;
    /**
     * Set from BuildInfoLoader, where a missing beta date becomes an empty string rather than
     * null, so callers should test isEmpty.
     */
    public final String betaStart;
    public final String betaEnd;
    /**
     * Parsed as a whole number of days; the loader fails if the property is absent or not an
     * integer.
     */
    public final int trialDurationDays;

    public BuildInfo(String productName, String productVersion, String buildVersion,
                     boolean developerMode, String betaStart, String betaEnd, int trialDurationDays) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.buildVersion = buildVersion;
        this.developerMode = developerMode;
        this.betaStart = betaStart;
        this.betaEnd = betaEnd;
        this.trialDurationDays = trialDurationDays;
    }

    public String getProductName() { return productName; }
    public String getProductVersion() { return productVersion; }
    public String getBuildVersion() { return buildVersion; }
    public String getBetaStart() { return betaStart; }
    public String getBetaEnd() { return betaEnd; }
}
