/*
 * Turns FIPS source assessments into report maps, both per finding and aggregated over a set of
 * findings. A finding without an assessment is treated as NOT_ASSESSED throughout. It gets a fixed
 * placeholder map, is counted under that status, and adds a fixed evidence item and recommendation
 * to summaries. summarizeFipsAssessment takes the overall status from
 * FipsSourceResolver.worstStatus. It uses the first finding assessed with that same status as the
 * source of reason and basis text, and falls back to generated text when none fits.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps {@link FipsSourceAssessment} values into report maps and
 * operation-group summaries.
 */
public final class FipsAssessmentMapper {

	/**
	 * A null assessment gives the placeholder map; otherwise every field of the assessment is
	 * copied.
	 */
	public static Map<String, Object> toFipsSourceMap(CryptoFinding finding) {
		if (finding.fipsSourceAssessment() == null) {
			return notAssessedFipsMap();
		}
		return toFipsMap(finding.fipsSourceAssessment());
	}

	public static Map<String, Object> summarizeFipsAssessment(List<CryptoFinding> findings) {
		Map<String, Object> summary = new LinkedHashMap<>();
		FipsSourceAssessmentStatus overallStatus = new FipsSourceResolver().worstStatus(findings);
		summary.put("status", overallStatus.name());
		summary.put("label", overallStatus.label());
		summary.put("displayLabel", overallStatus.displayLabel());
		// Counts keep the order in which statuses first appear. Two findings with status S
		// followed by one unassessed finding give S=2, then NOT_ASSESSED=1.
		Map<String, Integer> countsByStatus = new LinkedHashMap<>();
		for (CryptoFinding finding : findings) {
			FipsSourceAssessmentStatus status = finding.fipsSourceAssessment() == null
				? FipsSourceAssessmentStatus.NOT_ASSESSED
				: finding.fipsSourceAssessment().status();
			countsByStatus.put(status.name(), countsByStatus.getOrDefault(status.name(), 0) + 1);
		}
		summary.put("countsByStatus", countsByStatus);
		// The representative is the first finding whose assessment status equals the overall
		// status. Unassessed findings are skipped, so an overall NOT_ASSESSED can leave it null.
		FipsSourceAssessment representativeAssessment = findAssessmentWithStatus(findings, overallStatus);
		// With no representative or a blank reason, the fallback text depends on whether the
		// overall status is NOT_ASSESSED.
		summary.put("reason", representativeAssessment == null || representativeAssessment.reason().isBlank()
			? overallStatus == FipsSourceAssessmentStatus.NOT_ASSESSED
			? "FIPS source review did not complete for this group."
			: "FIPS source review status was calculated from the grouped source findings."
			: representativeAssessment.reason());
		// With no representative or an empty basis, the basis becomes one line: "Result: " plus
		// the overall status display label.
		summary.put("assessmentBasis", representativeAssessment == null || representativeAssessment.assessmentBasis().isEmpty()
			? List.of("Result: " + overallStatus.displayLabel())
			: representativeAssessment.assessmentBasis());
		// Union of required evidence in first-seen order. Any number of unassessed findings add
		// the placeholder item only once.
		List<String> requiredEvidence = new ArrayList<>();
		for (CryptoFinding finding : findings) {
			addUnique(requiredEvidence, finding.fipsSourceAssessment() == null
				? List.of("FIPS source review results")
				: finding.fipsSourceAssessment().requiredEvidence());
		}
		summary.put("requiredEvidence", requiredEvidence);
		summary.put("recommendations", collectRecommendations(findings));
		// remediationAction is the first deduplicated recommendation, so the first finding's first
		// recommendation wins. The fixed no-change text applies only when the collected list is
		// empty, as when every finding has an assessment with no recommendations.
		List<String> recommendations = collectRecommendations(findings);
		summary.put("remediationAction", recommendations.isEmpty()
			? "No source-code change is recommended by this FIPS source review."
			: recommendations.get(0));
		// The disclaimer comes from the first assessed finding in list order. The default stands
		// when no finding is assessed.
		String disclaimer = "This source assessment does not certify an application or cryptographic module.";
		for (CryptoFinding finding : findings) {
			if (finding.fipsSourceAssessment() != null) {
				disclaimer = finding.fipsSourceAssessment().disclaimer();
				break;
			}
		}
		summary.put("disclaimer", disclaimer);
		return summary;
	}

	/**
	 * Copies the assessment field by field; this key order is the order consumers see.
	 */
	private static Map<String, Object> toFipsMap(FipsSourceAssessment assessment) {
		Map<String, Object> fips = new LinkedHashMap<>();
		fips.put("status", assessment.status().name());
		fips.put("label", assessment.label());
		fips.put("displayLabel", assessment.displayLabel());
		fips.put("assessmentName", assessment.assessmentName());
		fips.put("standard", assessment.standard());
		fips.put("disclaimer", assessment.disclaimer());
		fips.put("reason", assessment.reason());
		fips.put("assessmentBasis", assessment.assessmentBasis());
		fips.put("requiredEvidence", assessment.requiredEvidence());
		fips.put("recommendations", assessment.recommendations());
		fips.put("remediationAction", assessment.remediationAction());
		fips.put("matchedRuleCode", assessment.matchedRuleCode());
		fips.put("violationType", assessment.violationType());
		fips.put("severity", assessment.severity());
		fips.put("matchedOperation", assessment.matchedOperation());
		fips.put("matchedAlgorithm", assessment.matchedAlgorithm());
		fips.put("sourceDocument", assessment.sourceDocument());
		fips.put("sourceUrl", assessment.sourceUrl());
		fips.put("sourceSection", assessment.sourceSection());
		return fips;
	}

	/**
	 * Uses the same keys in the same order as toFipsMap, so reports keep one shape whether or not
	 * a finding was assessed. Its evidence and recommendation match what the summary adds for
	 * unassessed findings.
	 */
	private static Map<String, Object> notAssessedFipsMap() {
		FipsSourceAssessmentStatus status = FipsSourceAssessmentStatus.NOT_ASSESSED;
		Map<String, Object> fips = new LinkedHashMap<>();
		fips.put("status", status.name());
		fips.put("label", status.label());
		fips.put("displayLabel", status.displayLabel());
		fips.put("assessmentName", "FIPS Source-Level Violation Assessment");
		fips.put("standard", "FIPS 140-3 and applicable NIST cryptographic requirements");
		fips.put("disclaimer", "This source assessment does not certify an application or cryptographic module.");
		fips.put("reason", "The scan did not include a FIPS source review for this item.");
		fips.put("assessmentBasis", List.of());
		fips.put("requiredEvidence", List.of("FIPS source review results"));
		fips.put("recommendations", List.of("Run the scan with FIPS source review enabled."));
		fips.put("remediationAction", "Run the scan with FIPS source review enabled.");
		fips.put("matchedRuleCode", "");
		fips.put("violationType", "");
		fips.put("severity", "");
		fips.put("matchedOperation", "");
		fips.put("matchedAlgorithm", "");
		fips.put("sourceDocument", "");
		fips.put("sourceUrl", "");
		fips.put("sourceSection", "");
		return fips;
	}

	private static List<String> collectRecommendations(List<CryptoFinding> findings) {
		List<String> recommendations = new ArrayList<>();
		for (CryptoFinding finding : findings) {
			addUnique(recommendations, recommendationsOf(finding));
		}
		return recommendations;
	}

	/**
	 * Linear scan that returns the first match, or null when no assessed finding has this status.
	 */
	private static FipsSourceAssessment findAssessmentWithStatus(List<CryptoFinding> findings, FipsSourceAssessmentStatus status) {
		for (CryptoFinding finding : findings) {
			FipsSourceAssessment assessment = finding.fipsSourceAssessment();
			if (assessment != null && assessment.status() == status) {
				return assessment;
			}
		}
		return null;
	}

	private static List<String> recommendationsOf(CryptoFinding finding) {
		return finding.fipsSourceAssessment() == null
			? List.of("Run the scan with FIPS source review enabled.")
			: finding.fipsSourceAssessment().recommendations();
	}

	/**
	 * Appends only values not yet present, keeping first-seen order and dropping repeats within
	 * values as well.
	 */
	private static void addUnique(List<String> target, List<String> values) {
		for (String value : values) {
			if (!target.contains(value)) {
				target.add(value);
			}
		}
	}
}
