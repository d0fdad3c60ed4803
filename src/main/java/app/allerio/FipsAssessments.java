/*
 * Turns a FIPS source assessment into a display string and into an AssessmentRequirements record,
 * with fixed texts for a null assessment. Requirements come from the assessment's own required
 * evidence when it lists any, and otherwise from its status.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentRequirements;

import java.util.ArrayList;
import java.util.List;

/** Describes FIPS source assessments and maps them to assessment requirements. */
public final class FipsAssessments {
    public static String describeAssessment(FipsSourceAssessment value) {
        if (value == null) {
            return "Not assessed [Assessment not run]";
        }
        // Only NOT_ASSESSED appends its reason label in square brackets; every other status shows
        // the display label alone.
        if (value.status()
                == FipsSourceAssessmentStatus.NOT_ASSESSED) {
            return value.displayLabel()
                    + " [" + value.notAssessedReason().label()
                    + "]";
        }
        return value.displayLabel();
    }

    public static AssessmentRequirements requirementsFor(FipsSourceAssessment value) {
        if (value == null) {
            return withStatus("NOT_EVALUATED", "FIPS source assessment was not supplied.");
        }
        // Listed evidence takes precedence over the status: each entry becomes one blocking item
        // whose id is numbered from zero by position, so two entries give "fips-evidence-0" and
        // "fips-evidence-1", and the summary joins them with "; ".
        if (!value.requiredEvidence().isEmpty()) {
            List<AssessmentRequirements.Item> items = new ArrayList<>();
            for (String evidence : value.requiredEvidence()) {
                items.add(new AssessmentRequirements.Item("fips-evidence-" + items.size(), evidence,
                        value.reason(), "BLOCKS_ASSESSMENT", value.remediationAction()));
            }
            return new AssessmentRequirements("REQUIRED", "Required: "
                    + String.join("; ", value.requiredEvidence()), items);
        }
        return switch (value.status()) {
            case NOT_ASSESSED -> withStatus("NOT_EVALUATED",
                    "Applicable FIPS source checks were not completed. " + value.reason());
            case SOURCE_EVIDENCE_GAP -> withStatus("NOT_EVALUATED",
                    "FIPS evidence is incomplete; individual requests were not supplied.");
            case NOT_APPLICABLE -> withStatus("NOT_APPLICABLE",
                    "Outside this source assessment's scope.");
            // Every status other than the three named above maps to NONE_IDENTIFIED with no items.
            default -> withStatus("NONE_IDENTIFIED",
                    "No additional evidence requested by the evaluated FIPS source checks.");
        };
    }

    /**
     * Builds a requirements record carrying no items, for outcomes that ask for no follow-up
     * evidence.
     */
    public static AssessmentRequirements withStatus(String status, String summary) {
        return new AssessmentRequirements(status, summary, List.of());
    }
}
