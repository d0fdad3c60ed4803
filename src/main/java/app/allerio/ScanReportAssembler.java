package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Renders crypto-functions.json: header, metadata and summary, one entry per crypto function
 * (with the assessment of its operation group, if any), and the algorithm inventory tallied over
 * those entries.
 */
public final class ScanReportAssembler {

    private final ReportHeaderMapper headerBuilder;
    private final ReportStatisticsBuilder statisticsBuilder;
    private final FindingReportBuilder functionReports;
    private final ReportGenerationOptions options;

    public ScanReportAssembler(
            ReportHeaderMapper headerBuilder,
            ReportStatisticsBuilder statisticsBuilder,
            FindingReportBuilder functionReports,
            ReportGenerationOptions options) {
        this.headerBuilder = Objects.requireNonNull(headerBuilder, "headerBuilder is required");
        this.statisticsBuilder = Objects.requireNonNull(statisticsBuilder, "statisticsBuilder is required");
        this.functionReports = Objects.requireNonNull(functionReports, "functionReports is required");
        this.options = Objects.requireNonNull(options, "options is required");
    }

    public Map<String, Object> build(ReportGenerationInput input) {
        List<Map<String, Object>> cryptoFunctions = functionReports.buildFindingReports(
                input.scanResult().cryptoFunctions(),
                input.scanResult().groups(),
                options.includeRuleIdentifiers(),
                input.reviewAnalysis());
        Map<String, Object> report = headerBuilder.buildHeader(input);
        report.put("metadata", statisticsBuilder.buildMetadata(input));
        report.put("summary", statisticsBuilder.buildStatistics(input));
        report.put("cryptoFunctions", cryptoFunctions);
        // Per function, where the summary's inventory counts one entry per operation group.
        report.put("algorithmInventory", statisticsBuilder.aggregateInventories(cryptoFunctions));
        return report;
    }
}
