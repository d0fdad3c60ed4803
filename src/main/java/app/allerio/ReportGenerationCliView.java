/*
 * Summarizes report output as a list of artifacts and two maps of counts keyed by string, all
 * required and copied into unmodifiable collections. equals and hashCode combine all three,
 * comparing artifacts in order and each map by content.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ReportGenerationCliView {
    public final List<ReportArtifactCliView> artifacts;
    /**
     * Counts are stored as given, and neither map is checked for negative values.
     */
    public final Map<String, Integer> operationCounts;
    public final Map<String, Integer> algorithmCounts;

    @ConstructorProperties({"artifacts", "operationCounts", "algorithmCounts"})
    public ReportGenerationCliView(
            List<ReportArtifactCliView> artifacts,
            Map<String, Integer> operationCounts,
            Map<String, Integer> algorithmCounts
    ) {
        Objects.requireNonNull(artifacts, "artifacts are required");
        Objects.requireNonNull(operationCounts, "operationCounts are required");
        Objects.requireNonNull(algorithmCounts, "algorithmCounts are required");
        // Artifact order is kept and affects equals, and duplicates are allowed.
        var artifactsCopy = List.copyOf(artifacts);
        // Map.copyOf throws NullPointerException for a null key or a null count, so every entry
        // must carry a value. Iteration order in toString is unspecified.
        var operationCountsCopy = Map.copyOf(operationCounts);
        var algorithmCountsCopy = Map.copyOf(algorithmCounts);
        this.artifacts = artifactsCopy;
        this.operationCounts = operationCountsCopy;
        this.algorithmCounts = algorithmCountsCopy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportGenerationCliView other = (ReportGenerationCliView) o;
        return Objects.equals(artifacts, other.artifacts)
                && Objects.equals(operationCounts, other.operationCounts)
                && Objects.equals(algorithmCounts, other.algorithmCounts);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(artifacts, operationCounts, algorithmCounts);
    }

    @Override
    public final String toString() {
        return "ReportGenerationCliView[" +
                "artifacts=" + artifacts + ", " +
                "operationCounts=" + operationCounts + ", " +
                "algorithmCounts=" + algorithmCounts +
                ']';
    }
}
