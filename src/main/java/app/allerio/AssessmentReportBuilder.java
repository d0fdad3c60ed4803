/*
 * Builds an assessment report as a nested map. It starts from the header map for the input and
 * appends sections in a fixed order: metadata and summary from the statistics builder, readiness
 * and calculation maps read from the assessment, the assessment's recommendations, the input's
 * migration analysis and a fixed AI summary. Section maps are LinkedHashMaps, so iterating them
 * follows the order in which keys were put.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders a {@link CryptoFindingAssessment} as an assessment report: the report
 * header, metadata and summary, followed by readiness, calculations,
 * recommendations, migration analysis and the AI analysis summary.
 */
public final class AssessmentReportBuilder {

    private final ReportHeaderMapper headerFactory;
    /**
     * Supplies the metadata and summary sections, both computed from the report input alone.
     */
    private final ReportStatisticsBuilder summaryProvider;

    public AssessmentReportBuilder(
            ReportHeaderMapper headerFactory,
            ReportStatisticsBuilder summaryProvider) {
        this.headerFactory = headerFactory;
        this.summaryProvider = summaryProvider;
    }

    /**
     * Each section goes under its own top-level key of the map returned by the header step, so
     * that map must accept puts. A header key with one of these names would be overwritten.
     */
    public Map<String, Object> toReport(
            ReportGenerationInput input,
            CryptoFindingAssessment assessment) {
        Map<String, Object> report = ReportHeaderMapper.buildHeader(input);
        report.put("metadata", summaryProvider.buildMetadata(input));
        report.put("summary", summaryProvider.buildStatistics(input));
        report.put("assessment", readinessSection(assessment));
        report.put("calculations", calculationsSection(assessment));
        report.put("recommendations", assessment.recommendations());
        report.put("migrationAnalysis", input.reviewAnalysis().migration());
        report.put("aiAnalysisSummary", aiSummarySection());
        return report;
    }

    /**
     * Copies the four readiness fields of the assessment as returned by its accessors, with no
     * recomputation.
     */
    private static Map<String, Object> readinessSection(CryptoFindingAssessment assessment) {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("readinessStatus", assessment.readinessStatus());
        section.put("manualAssessmentRequired", assessment.manualAssessmentRequired());
        section.put("manualAssessmentCount", assessment.manualAssessmentCount());
        section.put("highRiskFindingCount", assessment.highRiskFindingCount());
        return section;
    }

    /**
     * Groups the per-category count maps and the unique CWE collection, putting the values
     * returned by the assessment's accessors unchanged.
     */
    private static Map<String, Object> calculationsSection(CryptoFindingAssessment assessment) {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("vulnerabilityCounts", assessment.vulnerabilityCounts());
        section.put("confidenceCounts", assessment.confidenceCounts());
        section.put("operationCounts", assessment.operationCounts());
        section.put("algorithmCounts", assessment.algorithmCounts());
        section.put("uniqueCwes", assessment.uniqueCwes());
        return section;
    }

    /**
     * Returns the same content on every call, independent of the input or the assessment: enabled
     * is false and status is skipped.
     */
    private static Map<String, Object> aiSummarySection() {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("enabled", Boolean.FALSE);
        section.put("status", "skipped");
        section.put("reason", "AI analytics skipped by request");
        return section;
    }
}
