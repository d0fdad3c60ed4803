/*
 * Immutable value holding the four summary counts shown in the statistics section. Equality and
 * hashing cover exactly those four ints, so two views with the same counts are interchangeable,
 * for example as map keys or in assertions.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.util.Objects;

public final class AnalysisStatisticsView {
    public final int criticalVulnerabilityCount;
    public final int highVulnerabilityCount;
    public final int highConfidenceFindingCount;
    public final int uniqueCweCount;

    /**
     * Records the constructor's parameter names as property names. This lets java.beans-aware
     * tools build an instance from named properties, since the final fields leave no setters to
     * call.
     */
    @ConstructorProperties({
            "criticalVulnerabilityCount",
            "highVulnerabilityCount",
            "highConfidenceFindingCount",
            "uniqueCweCount",
    })
    public AnalysisStatisticsView(int criticalVulnerabilityCount, int highVulnerabilityCount,
            int highConfidenceFindingCount, int uniqueCweCount) {
        this.criticalVulnerabilityCount = criticalVulnerabilityCount;
        this.highVulnerabilityCount = highVulnerabilityCount;
        this.highConfidenceFindingCount = highConfidenceFindingCount;
        this.uniqueCweCount = uniqueCweCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            AnalysisStatisticsView that = (AnalysisStatisticsView) o;
            // Only an object of exactly this class can match. Objects.equals boxes each int, so
            // the result is a plain value comparison of the four counts.
            return Objects.equals(this.criticalVulnerabilityCount, that.criticalVulnerabilityCount) && Objects.equals(this.highVulnerabilityCount, that.highVulnerabilityCount) && Objects.equals(this.highConfidenceFindingCount, that.highConfidenceFindingCount) && Objects.equals(this.uniqueCweCount, that.uniqueCweCount);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal views always produce equal
        // hash codes.
        return Objects.hash(this.criticalVulnerabilityCount, this.highVulnerabilityCount, this.highConfidenceFindingCount, this.uniqueCweCount);
    }

    @Override
    public final String toString() {
        return "AnalysisStatisticsCliView[criticalVulnerabilityCount=" + this.criticalVulnerabilityCount + ", highVulnerabilityCount=" + this.highVulnerabilityCount + ", highConfidenceFindingCount=" + this.highConfidenceFindingCount + ", uniqueCweCount=" + this.uniqueCweCount + "]";
    }
}
