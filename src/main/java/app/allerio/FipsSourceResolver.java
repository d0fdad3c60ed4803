package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;

import java.util.List;

/**
 * Resolves a deterministic aggregate FIPS source-assessment status for a
 * finding collection.
 *
 * <p>The aggregate status is the most severe status present, using the fixed
 * order {@code SOURCE_LEVEL_VIOLATION > SOURCE_EVIDENCE_GAP > NOT_ASSESSED >
 * NO_SOURCE_LEVEL_VIOLATION_DETECTED > NOT_APPLICABLE}. This prevents a
 * compliant or non-applicable finding from masking a source violation reported
 * by another finding in the same group.
 *
 */
public final class FipsSourceResolver {

    /**
     * Returns the most severe {@link FipsSourceAssessmentStatus} among
     * {@code findings}, or {@link FipsSourceAssessmentStatus#NOT_APPLICABLE}
     * when the list is empty.
     *
     * <p>A null {@code fipsSourceAssessment} on any member is treated as
     * {@code NOT_ASSESSED} for the purpose of the comparison.
     *
     * @param findings collection of members being aggregated
     * @return the worst-case status; never null
     */
    public static FipsSourceAssessmentStatus worstStatus(List<CryptoFinding> findings) {
        // Starting at NOT_APPLICABLE gives that result for an empty list, and any member can only
        // raise it.
        FipsSourceAssessmentStatus worst = FipsSourceAssessmentStatus.NOT_APPLICABLE;
        for (CryptoFinding f : findings) {
            FipsSourceAssessmentStatus s = statusOf(f);
            // Strict comparison keeps the first-seen status when ranks tie; only the status
            // matters, not which member set it.
            if (severityRank(s) > severityRank(worst)) {
                worst = s;
            }
        }
        return worst;
    }

    /**
     * Returns the first member {@link FipsSourceAssessment} whose status equals
     * the worst-case status, or {@code null} when no member assessment has
     * that status.
     */
    public static FipsSourceAssessment selectWorstAssessment(List<CryptoFinding> findings) {
        // When the worst status comes from a member with no assessment (counted as NOT_ASSESSED),
        // no assessment has that status and null is returned, which the FIPS dimension reports as
        // NOT_ASSESSED.
        FipsSourceAssessmentStatus worst = worstStatus(findings);
        return findings.stream()
                .map(CryptoFinding::fipsSourceAssessment)
                .filter(a -> a != null && a.status() == worst)
                .findFirst()
                .orElse(null);
    }

    private static int severityRank(FipsSourceAssessmentStatus status) {
        return switch (status) {
            case SOURCE_LEVEL_VIOLATION -> 5;
            case SOURCE_EVIDENCE_GAP -> 4;
            case NOT_ASSESSED -> 3;
            case NO_SOURCE_LEVEL_VIOLATION_DETECTED -> 2;
            // NOT_APPLICABLE and any other status share the lowest rank, so they never replace one
            // another.
            default -> 1;
        };
    }

    private static FipsSourceAssessmentStatus statusOf(CryptoFinding finding) {
        return finding.fipsSourceAssessment() == null
                ? FipsSourceAssessmentStatus.NOT_ASSESSED
                : finding.fipsSourceAssessment().status();
    }
}
