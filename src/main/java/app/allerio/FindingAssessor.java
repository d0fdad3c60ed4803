/*
 * Turns one scanner finding, or one grouped operation, into five separate report dimensions:
 * quantum exposure, CWE weaknesses, FIPS source, crypto agility and risk signals. Both public
 * entry points feed buildDimensions. assessGroup first reduces the group to one representative
 * finding, then pools signals and CWEs from the group, its group assessment and every member.
 * Signals are normalized once into label maps and shared by all five dimensions. createDimension
 * then attaches planned requirements, evidence, remediation text, display details and a sort
 * weight to each dimension. The assessor holds only its five helper objects.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentRequirements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds report-ready assessment dimensions from findings and grouped findings.
 *
 * <p>The assessor ensures each detected finding receives separate assessments
 * for quantum exposure, crypto-agility indicators, cryptographic weaknesses,
 * FIPS source findings and observations, so observed usage, compliance source
 * findings, agility indicators and anti-pattern signals are not merged.
 *
 */
public final class FindingAssessor {

    /** Evaluates whether a dimension requires discovery follow-up or human review. */
    private final RequirementPlanner requirementsEvaluator = new RequirementPlanner();

    /** Supplies quantum-exposure labels and rationale. */
    private final QuantumRiskLabels quantumRiskRules = new QuantumRiskLabels();

    /** Normalizes supplied risk signals into report-ready rows. */
    private final RiskSignalDescriber signalNormalizer = new RiskSignalDescriber();

    /** Selects the evidence displayed under an assessment dimension. */
    private final EvidenceItemBuilder evidenceSelector = new EvidenceItemBuilder();

    /** Collapses several member findings into one representative finding. */
    private final GroupFindingMerger findingMerger = new GroupFindingMerger();

    /** Builds assessment dimensions from one scanner finding. */
    public List<AssessmentDimension> assessFinding(CryptoFinding finding) {
        // A lone finding carries no group evidence, so the conflicted-parameter list is empty and
        // the anti-pattern flag, signals and CWEs come straight from the finding.
        return buildDimensions(
                finding,
                List.of(),
                finding.antiPattern(),
                finding.riskSignals(),
                finding.cwes());
    }

    /** Builds assessment dimensions from one grouped cryptographic operation. */
    public List<AssessmentDimension> assessGroup(CryptoOperationGroup group) {
        // An EMPTY group assessment means nothing was merged, so the member with the highest
        // quantumRisk, by that type's natural ordering, represents the group. In that branch
        // orElseThrow throws if the group has no findings. Otherwise the merger collapses the
        // members into one finding.
        CryptoFinding aggregate = CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                ? group.findings().stream()
                        .max(Comparator.comparing(CryptoFinding::quantumRisk))
                        .orElseThrow()
                : findingMerger.merge(group);

        // Conflicts can repeat a parameter name, so duplicates are dropped while first-seen order
        // is kept; two conflicts on "mode" and one on "padding" give ["mode", "padding"].
        List<String> conflictedParameters = group.groupEvidence().conflicts().stream()
                .map(CryptoOperationGroupConflict::parameterName)
                .distinct()
                .collect(Collectors.toList());

        // Only when the group assessment has no FIPS assessment is the representative's replaced
        // by the worst member assessment. If no member has an assessment the resolver returns
        // null, and the FIPS dimension then reports NOT_ASSESSED.
        if (group.groupAssessment().fipsSourceAssessment() == null) {
            aggregate = aggregate.withFipsSourceAssessment(
                    FipsSourceResolver.selectWorstAssessment(group.findings()));
        }

        // Signals are concatenated without de-duplication: group signals first, then
        // group-assessment signals, then each member's signals in member order.
        List<RiskSignal> signals = new ArrayList<>(group.riskSignals());
        signals.addAll(group.groupAssessment().riskSignals());
        // CWEs are de-duplicated in first-seen order, members before the group assessment. Members
        // [CWE-327] and [CWE-327, CWE-326] plus an assessment list of [CWE-326] yield [CWE-327,
        // CWE-326].
        List<String> cwes = new ArrayList<>();
        for (CryptoFinding finding : group.findings()) {
            signals.addAll(finding.riskSignals());
            for (String cwe : finding.cwes()) {
                if (!cwes.contains(cwe)) {
                    cwes.add(cwe);
                }
            }
        }
        for (String cwe : group.groupAssessment().cwes()) {
            if (!cwes.contains(cwe)) {
                cwes.add(cwe);
            }
        }
        // The group counts as an anti-pattern when any single member is flagged.
        return buildDimensions(
                aggregate,
                conflictedParameters,
                group.findings().stream().anyMatch(CryptoFinding::antiPattern),
                signals,
                cwes);
    }

    private List<AssessmentDimension> buildDimensions(
            CryptoFinding finding,
            List<String> conflictedParameters,
            boolean antiPattern,
            List<RiskSignal> signals,
            List<String> cwes) {
        // Normalizing once lets every dimension read the same label maps, so counts and
        // anti-pattern checks agree across dimensions.
        List<Map<String, String>> normalizedSignals = signalNormalizer.describeSignals(
                signals, antiPattern);
        // The dimensions always appear in this fixed order in an immutable list.
        return List.of(
                quantumExposureDimension(finding, conflictedParameters, normalizedSignals),
                cryptoWeaknessDimension(finding, conflictedParameters, normalizedSignals, cwes),
                fipsSourceDimension(finding, conflictedParameters, normalizedSignals),
                cryptoAgilityDimension(finding, conflictedParameters, normalizedSignals),
                riskSignalsDimension(finding, conflictedParameters, normalizedSignals));
    }

    private AssessmentDimension quantumExposureDimension(
            CryptoFinding finding,
            List<String> conflictedParameters,
            List<Map<String, String>> signals) {
        // The classification string drives the remediation choice below, and it is also passed as
        // both result and result label.
        String result = quantumRiskRules.classify(
                finding.quantumRisk(),
                finding.algorithmMetadata());
        List<String> remediationItems = new ArrayList<>();
        // A broken classification always gets the purpose step. It adds a catalog of alternatives
        // only when metadata exists and lists some. Classifications other than broken or weakened
        // get no remediation items.
        if ("QUANTUM_BROKEN".equals(result)) {
            remediationItems.add("Determine cryptographic purpose and dependencies "
                    + "before choosing a post-quantum migration path.");
            if (finding.algorithmMetadata() != null
                    && !finding.algorithmMetadata().pqcAlternatives().isEmpty()) {
                remediationItems.add("Catalog alternatives to evaluate for the applicable role: "
                        + String.join(", ", finding.algorithmMetadata().pqcAlternatives())
                        + ". These are not interchangeable drop-in replacements.");
            }
        } else if ("QUANTUM_WEAKENED".equals(result)) {
            remediationItems.add("Review effective algorithm strength and use; "
                    + "address separately reported classical weaknesses.");
        }
        // The label stays the raw classification here; the pill text later maps it through
        // displayLabel.
        return createDimension(
                "QUANTUM_EXPOSURE",
                "Quantum exposure",
                "Observed cryptographic use",
                result,
                result,
                quantumRiskRules.explain(finding.quantumRisk(), finding.algorithmMetadata()),
                finding,
                conflictedParameters,
                signals,
                remediationItems);
    }

    private AssessmentDimension cryptoWeaknessDimension(
            CryptoFinding finding,
            List<String> conflictedParameters,
            List<Map<String, String>> signals,
            List<String> cwes) {
        // Any CWE at all makes the dimension reported, and its result label becomes the
        // comma-joined list, for example "CWE-327, CWE-326".
        boolean reported = !cwes.isEmpty();
        return createDimension(
                "CRYPTO_WEAKNESSES",
                "Crypto weaknesses",
                "Supported source weakness checks",
                reported ? "CWE_REPORTED" : "NO_CWE_REPORTED",
                reported ? String.join(", ", cwes) : "No CWE reported",
                reported
                        ? "The scanner reported these CWE mappings from its supported weakness checks."
                        : "No CWE was reported by the available checks. This does not establish "
                                + "that every applicable weakness was assessed.",
                finding,
                conflictedParameters,
                signals,
                reported
                        ? List.of("Review and remediate the reported CWE findings using their "
                                + "source and parameter-policy evidence.")
                        : List.of());
    }

    private AssessmentDimension fipsSourceDimension(
            CryptoFinding finding,
            List<String> conflictedParameters,
            List<Map<String, String>> signals) {
        FipsSourceAssessment assessment = finding.fipsSourceAssessment();
        // The result is the status enum name. pillText later parses it back with valueOf, so a
        // null assessment must map to a name that exists in FipsSourceAssessmentStatus.
        String result = assessment == null ? "NOT_ASSESSED" : assessment.status().name();
        return createDimension(
                "FIPS_SOURCE",
                "FIPS source",
                "Source assessment; excludes deployed module validation",
                result,
                FipsAssessments.describeAssessment(assessment),
                assessment == null
                        ? "FIPS source assessment was not supplied."
                        : assessment.reason(),
                finding,
                conflictedParameters,
                signals,
                assessment == null ? List.of() : assessment.recommendations());
    }

    private AssessmentDimension cryptoAgilityDimension(
            CryptoFinding finding,
            List<String> conflictedParameters,
            List<Map<String, String>> signals) {
        // The agility result depends on normalized signals having subtype ANTI_PATTERN, not
        // directly on the anti-pattern flag passed to buildDimensions.
        boolean anti = hasAntiPatternSubtype(signals);
        return createDimension(
                "CRYPTO_AGILITY",
                "Crypto agility",
                "Indicators only; no complete replaceability assessment or score",
                anti ? "INDICATORS_REPORTED" : "NOT_ASSESSED",
                anti ? "Replaceability review indicated" : "Not assessed",
                anti
                        ? "Reported contributing patterns may constrain changing cryptography. "
                                + "Review their applicability."
                        : "No complete per-asset crypto-agility assessment is implemented; "
                                + "absence of indicators does not establish agility.",
                finding,
                conflictedParameters,
                signals,
                anti
                        ? List.of("Review whether crypto choices can be changed through controlled "
                                + "configuration or an appropriate abstraction.")
                        : List.of());
    }

    private AssessmentDimension riskSignalsDimension(
            CryptoFinding finding,
            List<String> conflictedParameters,
            List<Map<String, String>> signals) {
        // With two signals the result label reads "2 signals reported: A (X); B (Y)", built from
        // each map's label and subtypeLabel entries.
        return createDimension(
                "RISK_SIGNALS",
                "Risk signals",
                "Observations, including Anti-pattern subtypes",
                signals.isEmpty() ? "NONE_REPORTED" : "SIGNALS_REPORTED",
                signals.isEmpty()
                        ? "No signals reported"
                        : signals.size() + " signals reported: "
                                + signals.stream()
                                        .map(signal -> signal.get("label")
                                                + " (" + signal.get("subtypeLabel") + ")")
                                        .collect(Collectors.joining("; ")),
                "Signals support assessment and review. An observation or anti-pattern alone "
                        + "does not establish a vulnerability.",
                finding, conflictedParameters, signals, List.of());
    }

    private AssessmentDimension createDimension(
            String key,
            String label,
            String scope,
            String result,
            String resultLabel,
            String rationale,
            CryptoFinding finding,
            List<String> conflictedParameters,
            List<Map<String, String>> signals,
            List<String> remediationItems) {
        // Two independent plans are made. Discovery follow-ups depend on the dimension result.
        // Review checks depend on whether any anti-pattern subtype is present and whether this
        // dimension reported CWEs, which only CRYPTO_WEAKNESSES can do.
        AssessmentRequirements requirements = requirementsEvaluator.requirementsFor(
                key, finding, conflictedParameters, result);
        AssessmentRequirements reviewRequirements = requirementsEvaluator.requirementsForChecks(
                key, finding, conflictedParameters, hasAntiPatternSubtype(signals),
                "CWE_REPORTED".equals(result));
        String remediation = remediationItems.isEmpty()
                ? "No specific remediation reported."
                : String.join(" ", remediationItems);
        // When no specific remediation exists but discovery is REQUIRED, the placeholder is
        // replaced so the report directs the reader to the follow-ups first.
        if (remediationItems.isEmpty() && "REQUIRED".equals(requirements.status)) {
            remediation = "Complete the discovery follow-ups, then reassess before selecting remediation.";
        }
        // Only RISK_SIGNALS is classed as OBSERVATIONS and carries the signal list itself; every
        // other dimension is an ASSESSMENT with an empty signal list.
        return new AssessmentDimension(
                key, label,
                "RISK_SIGNALS".equals(key) ? "OBSERVATIONS" : "ASSESSMENT",
                scope, result, resultLabel, rationale,
                evidenceSelector.buildEvidence(key, finding, signals, conflictedParameters),
                requirements, reviewRequirements, remediationItems, remediation,
                "RISK_SIGNALS".equals(key) ? signals : List.of(),
                dimensionDetails(key, label, result, resultLabel, rationale, signals,
                        requirements, reviewRequirements, remediation, remediationItems.isEmpty()),
                dimensionWeight(key, result, signals.size()));
    }

    /**
     * RISK_SIGNALS weighs as many as its signals, so three signals give 3. Any listed adverse
     * result gives 1, for example QUANTUM_BROKEN or SOURCE_LEVEL_VIOLATION. Everything else, such
     * as NO_CWE_REPORTED or NOT_ASSESSED, gives 0.
     */
    private static int dimensionWeight(String key, String result, int signalCount) {
        if ("RISK_SIGNALS".equals(key)) return signalCount;
        if (List.of("QUANTUM_BROKEN", "QUANTUM_WEAKENED", "CWE_REPORTED",
                "SOURCE_LEVEL_VIOLATION", "SOURCE_EVIDENCE_GAP", "INDICATORS_REPORTED")
                .contains(result)) {
            return 1;
        }
        return 0;
    }

    private Map<String, String> dimensionDetails(
            String key,
            String label,
            String result,
            String resultLabel,
            String rationale,
            List<Map<String, String>> signals,
            AssessmentRequirements requirements,
            AssessmentRequirements reviewRequirements,
            String remediation,
            boolean noRemediationItems) {
        // A dimension without CWEs shows "-" for result, rationale and review requirements, so it
        // does not draw attention in the details view.
        boolean noCwe = "NO_CWE_REPORTED".equals(result);
        // Map.of rejects null values, so the rationale, summaries and labels reaching this map
        // must all be non-null. Remediation shows "-" only when there were no items and discovery
        // is not REQUIRED.
        return Map.of(
                "result", noCwe ? "-" : resultLabel,
                "rationale", noCwe ? "-" : rationale,
                "discoveryFollowUps", requirementSummary(requirements),
                "reviewRequirements", noCwe ? "-" : requirementSummary(reviewRequirements),
                "remediation", noRemediationItems
                        && !"REQUIRED".equals(requirements.status) ? "-" : remediation,
                "pillText", pillText(key, result, resultLabel, signals.size()),
                "pillTooltip", pillTooltip(key, label, resultLabel, rationale, signals));
    }

    private String pillText(
            String key,
            String result,
            String resultLabel,
            int signalCount) {
        // The signal pill shows the count, for example "Risk signals-2".
        if ("RISK_SIGNALS".equals(key)) {
            return "Risk signals-" + signalCount;
        }
        if ("QUANTUM_EXPOSURE".equals(key)) {
            return quantumRiskRules.displayLabel(result);
        }
        if ("FIPS_SOURCE".equals(key)) {
            // The stored enum name is parsed back to get its display label. "FIPS " is prefixed
            // unless the label already mentions FIPS, so a label without it reads as "FIPS " plus
            // that label.
            String statusLabel = FipsSourceAssessmentStatus.valueOf(result).displayLabel();
            return statusLabel.contains("FIPS") ? statusLabel : "FIPS " + statusLabel;
        }
        if ("CRYPTO_AGILITY".equals(key)) {
            return "INDICATORS_REPORTED".equals(result)
                    ? "Agility review" : "Agility not assessed";
        }
        // Only the CRYPTO_WEAKNESSES dimension can reach this point. NO_CWE_REPORTED gets a short
        // pill, and CWE_REPORTED falls through to the joined CWE list.
        if ("NO_CWE_REPORTED".equals(result)) {
            return "No CWE";
        }
        return resultLabel;
    }

    private static String pillTooltip(
            String key,
            String label,
            String resultLabel,
            String rationale,
            List<Map<String, String>> signals) {
        // Each tooltip has three lines: dimension label, result label, and the reason.
        String tooltip = label + "\n" + resultLabel + "\nReason: " + rationale;
        // Only a non-empty signal dimension appends one extra line per signal, adding each
        // signal's meaning after its label and subtype.
        if ("RISK_SIGNALS".equals(key) && !signals.isEmpty()) {
            tooltip += "\n" + signals.stream()
                    .map(signal -> signal.get("label")
                            + " (" + signal.get("subtypeLabel") + "): "
                            + signal.get("meaning"))
                    .collect(Collectors.joining("\n"));
        }
        return tooltip;
    }

    private static String requirementSummary(AssessmentRequirements requirements) {
        // Statuses NONE_IDENTIFIED and NOT_APPLICABLE collapse to "-", and any other status shows
        // its summary text.
        return List.of("NONE_IDENTIFIED", "NOT_APPLICABLE").contains(requirements.status)
                ? "-" : requirements.summary;
    }

    private static boolean hasAntiPatternSubtype(List<Map<String, String>> signals) {
        // The subtype key must equal ANTI_PATTERN exactly, and a signal map without that key never
        // matches.
        return signals.stream().anyMatch(signal -> "ANTI_PATTERN".equals(signal.get("subtype")));
    }
}
