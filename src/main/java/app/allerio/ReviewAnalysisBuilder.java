package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.MigrationAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.MigrationPriority;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds the review analysis the reports read: the overall readiness, the assessment dimensions
 * of every crypto function and group, the per-group guidance and the migration summary.
 */
public final class ReviewAnalysisBuilder {

    private final DimensionMapper dimensionMapper = new DimensionMapper();
    private final OperationGroupReviewer groupReviewer = new OperationGroupReviewer(new RiskSignalDescriber());
    private final MigrationPriorityRanker priorityRanker = new MigrationPriorityRanker();

    /**
     * Finding dimensions are keyed by the very instances of {@code result.cryptoFunctions()}:
     * CryptoFinding keeps identity equality and the report builders look those instances up.
     * Group dimensions and guidance are keyed by group id; the dimensions are mapped first, so an
     * empty group or a repeated group id fails there with IllegalArgumentException.
     */
    public CryptoReviewAnalysis buildAnalysis(ScanResult result, AnalysisStatistics statistics) {
        Objects.requireNonNull(result, "result is required");
        Objects.requireNonNull(statistics, "statistics are required");
        CryptoFindingAssessment readiness = AssessmentSummarizer.summarize(result, statistics);
        Map<CryptoFinding, List<AssessmentDimension>> findingDimensions =
                dimensionMapper.mapFindingDimensions(result.cryptoFunctions());
        Map<String, List<AssessmentDimension>> groupDimensions = dimensionMapper.mapGroupDimensions(result.groups());
        Map<String, OperationGroupReview> guidance = new LinkedHashMap<>();
        for (CryptoOperationGroup group : result.groups()) {
            guidance.put(group.groupId(), groupReviewer.review(group));
        }
        List<MigrationPriority> priorities = priorityRanker.rankMigrationPriorities(groupDimensions);
        MigrationAnalysis migration = MigrationAnalysisBuilder.buildAnalysis(guidance, groupDimensions, priorities);
        return new CryptoReviewAnalysis(readiness, findingDimensions, groupDimensions, guidance, migration);
    }
}
