/*
 * Builds the manifest as one map. It starts from the header map that ReportHeaderMapper returns
 * and adds five keys to it. Metadata and summary both come from the same ReportStatisticsBuilder,
 * and ReportArtifactMapper turns the artifact list into summaries. The three collaborators are
 * fixed at construction, so one builder can render any number of manifests.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Renders manifest.json: header and metadata, the report files written by this run (the
 * caller includes the manifest itself), the summary statistics and the operation and algorithm
 * counts of the assessment.
 */
public final class AuditReportBuilder {

    private final ReportHeaderMapper headerBuilder;
    private final ReportStatisticsBuilder statisticsBuilder;
    private final ReportArtifactMapper artifactMapper;

    public AuditReportBuilder(
            ReportHeaderMapper headerBuilder,
            ReportStatisticsBuilder statisticsBuilder,
            ReportArtifactMapper artifactMapper) {
        // Each collaborator is checked here, so build never meets a null one; a null argument
        // fails with a NullPointerException naming it.
        this.headerBuilder = Objects.requireNonNull(headerBuilder, "headerBuilder is required");
        this.statisticsBuilder = Objects.requireNonNull(statisticsBuilder, "statisticsBuilder is required");
        this.artifactMapper = Objects.requireNonNull(artifactMapper, "artifactMapper is required");
    }

    public Map<String, Object> build(
            ReportGenerationInput input,
            List<GeneratedReportArtifact> artifacts,
            Map<String, Integer> operationCounts,
            Map<String, Integer> algorithmCounts) {
        // The header map is written into directly, so buildHeader must return a mutable map, and
        // any header keys with the five names below are overwritten.
        Map<String, Object> report = headerBuilder.buildHeader(input);
        report.put("metadata", statisticsBuilder.buildMetadata(input));
        report.put("artifacts", artifactMapper.artifactSummaries(artifacts));
        report.put("summary", statisticsBuilder.buildStatistics(input));
        // Both count maps are stored as passed rather than copied, so later changes by the caller
        // show in the report.
        report.put("operationCounts", operationCounts);
        report.put("algorithmCounts", algorithmCounts);
        return report;
    }
}
