/*
 * Public-field summary of migration review: counts of operation groups, vulnerable groups, review
 * groups and questions, plus remediation themes, manual review coverage and group priorities. The
 * three lists are copied into unmodifiable lists, and the counts are stored as given.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;

/**
 * Review-oriented shared analysis.
 */
public final class MigrationAnalysis {
    /**
     * The same for every instance and not a constructor argument, so a caller cannot set it.
     */
    public final String status = "EXPERIMENTAL";
    public final int operationGroupCount;
    public final int quantumVulnerableGroupCount;
    public final int reviewGroupCount;
    public final int reviewQuestionCount;
    public final List<ReviewCount> remediationThemes;
    public final List<ReviewCount> manualReviewCoverage;
    public final List<MigrationPriority> priorities;

    public MigrationAnalysis(
            int operationGroupCount,
            int quantumVulnerableGroupCount,
            int reviewGroupCount,
            int reviewQuestionCount,
            List<ReviewCount> remediationThemes,
            List<ReviewCount> manualReviewCoverage,
            List<MigrationPriority> priorities
    ) {
        this.operationGroupCount = operationGroupCount;
        this.quantumVulnerableGroupCount = quantumVulnerableGroupCount;
        this.reviewGroupCount = reviewGroupCount;
        this.reviewQuestionCount = reviewQuestionCount;
        // List.copyOf throws NullPointerException on a null list or a null element.
        this.remediationThemes = List.copyOf(remediationThemes);
        this.manualReviewCoverage = List.copyOf(manualReviewCoverage);
        this.priorities = List.copyOf(priorities);
    }
}
