/*
 * Builds the groups report as one map, starting from the shared header and adding three keys. The
 * group entries come from ReviewReportBuilder, which gets the scan's groups together with the
 * review analysis carried by the same input. The rule-identifier setting comes from options fixed
 * at construction, so every report from one builder uses the same setting.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.util.Map;
import java.util.Objects;

/**
 * Renders operation-groups.json: header, metadata and summary, then one entry per crypto
 * operation group with its review guidance and steps.
 */
public final class GroupsReportBuilder {

    private final ReportHeaderMapper headerBuilder;
    private final ReportStatisticsBuilder statisticsBuilder;
    private final ReviewReportBuilder groupReports;
    private final ReportGenerationOptions options;

    public GroupsReportBuilder(
            ReportHeaderMapper headerBuilder,
            ReportStatisticsBuilder statisticsBuilder,
            ReviewReportBuilder groupReports,
            ReportGenerationOptions options) {
        this.headerBuilder = Objects.requireNonNull(headerBuilder, "headerBuilder is required");
        this.statisticsBuilder = Objects.requireNonNull(statisticsBuilder, "statisticsBuilder is required");
        this.groupReports = Objects.requireNonNull(groupReports, "groupReports is required");
        this.options = Objects.requireNonNull(options, "options is required");
    }

    public Map<String, Object> build(ReportGenerationInput input) {
        // The header map is extended in place, so buildHeader must return a mutable map.
        Map<String, Object> report = headerBuilder.buildHeader(input);
        report.put("metadata", statisticsBuilder.buildMetadata(input));
        report.put("summary", statisticsBuilder.buildStatistics(input));
        // Groups and review analysis both come from the one input, so the entries describe the
        // same scan as the header and summary.
        report.put("operationGroups", groupReports.buildGroupReports(
                input.scanResult().groups(), options.includeRuleIdentifiers(), input.reviewAnalysis()));
        return report;
    }
}
