package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.util.Map;
import java.util.Objects;

/**
 * Renders findings.json: the report header followed by one record per finding of the scan, in
 * scan order. Rule identifiers are included only when the options ask for them.
 */
public final class FindingsReportBuilder {

    private final ReportHeaderMapper headerBuilder;
    private final FindingSummaryBuilder findingRecords;
    private final ReportGenerationOptions options;

    public FindingsReportBuilder(
            ReportHeaderMapper headerBuilder,
            FindingSummaryBuilder findingRecords,
            ReportGenerationOptions options) {
        this.headerBuilder = Objects.requireNonNull(headerBuilder, "headerBuilder is required");
        this.findingRecords = Objects.requireNonNull(findingRecords, "findingRecords is required");
        this.options = Objects.requireNonNull(options, "options is required");
    }

    public Map<String, Object> build(ReportGenerationInput input) {
        Map<String, Object> report = headerBuilder.buildHeader(input);
        report.put("findings", findingRecords.buildFindingRecords(
                input.scanResult().findings(), options.includeRuleIdentifiers()));
        return report;
    }
}
