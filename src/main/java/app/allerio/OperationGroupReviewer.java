/*
 * Turns one crypto operation group into an OperationGroupReview of display text. review first
 * chooses a representative finding, either the highest-risk finding or a merged finding when the
 * group has a non-EMPTY assessment. It then builds each field from that finding and the group's
 * assessment, evidence and risk signals. Naming, evidence lines, questions and the needs-checks
 * come from the ReviewQuestions instance. Quantum wording comes from QuantumRiskLabels and
 * anti-pattern detection from the static RiskSignalDescriber methods.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;
import com.evnonex.codescanner.domain.model.analysis.review.ReviewQuestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds the reviewer-facing summary of one crypto operation group: weakness status, observed behaviour,
 * technical details, review questions and next steps.
 */
public final class OperationGroupReviewer {

    /**
     * One ReviewQuestions per reviewer supplies algorithm and operation naming, evidence lines,
     * open questions, the needs-checks behind the verification steps, and de-duplication.
     */
    private final ReviewQuestions    rules   = new ReviewQuestions();
    private final RiskSignalDescriber signals;

    /**
     * @param signals describes scanner risk signals and decides which ones read as anti-pattern
     *                smell.
     */
    public OperationGroupReviewer(RiskSignalDescriber signals) {
        this.signals = signals;
    }

    /**
     * Security-weakness line for a group, from the CWEs of the group and its findings, then from its
     * anti-pattern and key-material signals.
     */
    private String weaknessStatus(CryptoOperationGroup group) {
        // CWEs on either the group assessment or any single finding give the weakness line;
        // otherwise anti-pattern signals are checked before key-material exposure, so a group with
        // both reads as a configuration review.
        if (group.groupAssessment().cwes().isEmpty() &&
                !group.findings().stream().anyMatch(f -> !f.cwes().isEmpty())) {
            if (!RiskSignalDescriber.antiPatternSignalNames(group.riskSignals()).isEmpty()) {
                return "Configuration review suggested";
            }
            if (group.riskSignals().contains(RiskSignal.KEY_MATERIAL_EXPOSURE)) {
                return "Key-material handling review";
            }
            return "No weakness reported by the available checks";
        }
        return "Security weakness reported";
    }

    /** Migration wording chosen from the finding's quantum status label, then from the group's anti-pattern signals. */
    private String migrationAction(CryptoFinding finding, CryptoOperationGroup group) {
        // The status-label strings compared below must match the ones
        // QuantumRiskLabels.statusLabel returns; the "Unknown" and "Context-dependent" labels
        // match none of them and fall through to the signal-based wording.
        String labelStatus = QuantumRiskLabels.statusLabel(finding.quantumRisk(), finding.algorithmMetadata());

        if ("Quantum-vulnerable".equals(labelStatus)) {
            return "Determine the cryptographic purpose before selecting a post-quantum migration path.";
        }
        if ("Review quantum strength".equals(labelStatus)) {
            return "Review the algorithm's strength and use. Address any separately reported classical weakness.";
        }
        if ("Quantum-resistant".equals(labelStatus)) {
            return "Validate provider support, standards alignment, and deployment maturity.";
        }
        if ("No direct PQC action".equals(labelStatus)) {
            return "No post-quantum migration action is required for this algorithm; review ordinary secure-coding policy if needed.";
        }

        if (!RiskSignalDescriber.antiPatternSignalNames(group.riskSignals()).isEmpty()) {
            return "Move direct crypto choices behind policy-controlled configuration.";
        }
        return "Resolve missing context and keep the grouped evidence available for review.";
    }

    /** The verification checklist for the group, without duplicates. */
    private List<String> verificationSteps(CryptoFinding finding, CryptoOperationGroup group) {
        // The first two steps are always present; the needs-checks can only add to them, and
        // rules.distinct drops repeated lines.
        List<String> steps = new ArrayList<>();
        steps.add("Confirm whether this code path is active in production.");
        steps.add("Identify data or system protection lifetime.");
        if (rules.needsProtocolReview(finding, group)) {
            steps.add("Find consumers of the generated or used public/private keys.");
            steps.add("Identify certificate, protocol, storage, or interoperability dependencies.");
        }
        if (rules.needsKeySize(group)) {
            steps.add("Resolve the effective runtime key size.");
        }
        if (rules.needsModeOrPadding(group)) {
            steps.add("Confirm mode, padding, and whether authenticated encryption is required.");
        }
        return rules.distinct(steps);
    }

    /** Isolation guidance: the crypto-agility practice the anti-pattern signals call for. */
    private String isolationAction(CryptoOperationGroup group) {
        if (!RiskSignalDescriber.antiPatternSignalNames(group.riskSignals()).isEmpty()) {
            return "Move direct algorithm, key-size, provider, mode, or padding selection behind policy-controlled configuration.";
        }
        return "Keep the operation isolated behind a clear cryptographic boundary so policy changes remain local.";
    }

    /**
     * Reviews one fully-assembled crypto operation group into its presentation fields.
     */
    public OperationGroupReview review(CryptoOperationGroup group) {
        // Comparing by quantumRisk uses the enum's declaration order. The group must hold at least
        // one finding, otherwise orElseThrow throws NoSuchElementException even when the merged
        // finding is the one used below.
        CryptoFinding representative = group.findings()
                .stream()
                .max(Comparator.comparing(CryptoFinding::quantumRisk))
                .orElseThrow();

        // Only an EMPTY group assessment uses the single highest-risk finding; any other
        // assessment merges the group's findings through GroupFindingMerger.
        CryptoFinding mergedRep = CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                ? representative
                : GroupFindingMerger.merge(group);

        String weaknessStatus = weaknessStatus(group);
        String algorithm = rules.algorithmName(mergedRep, group);
        // The operation label is lower-cased into the behavior sentence; e.g. algorithm AES, label
        // Encrypt and 3 findings give "AES encrypt was identified at 3 related call locations.",
        // and exactly 1 finding ends with " call location.".
        String operationLabel = rules.operationLabel(mergedRep, group);

        // Template sentence:
        //   "<algorithm> <operation> was identified at N call location(s)."
        String behavior = "Unresolved algorithm".equals(algorithm)
                ? "A cryptographic call was found, but its algorithm was not identified."
                : algorithm + " " + operationLabel.toLowerCase(Locale.ROOT) + " was identified at "
                        + group.findings().size() + (group.findings().size() == 1 ? " call location." : " related call locations.");

        // scanner-resolved evidence — a human-readable slice of one usage group.
        List<String> techDetails = new ArrayList<>();
        // Group-level algorithm metadata takes priority over the merged finding's, and when
        // neither has any no algorithm line is added.
        if (group.groupAssessment().algorithmMetadata() != null) {
            techDetails.add("The algorithm value " + group.groupAssessment().algorithmMetadata().name()
                    + " was resolved from group-level scanner evidence.");
        } else if (mergedRep.algorithmMetadata() != null) {
            techDetails.add("The algorithm value " + mergedRep.algorithmMetadata().name()
                    + " was resolved from scanner evidence.");
        }
        techDetails.add("The group contains " + group.findings().size() + " related source location(s).");
        // Only key-size, mode and padding parameters are listed, in the iteration order of the
        // resolved-parameter map; other resolved parameters are left out of the technical details.
        group.groupEvidence().resolvedParameters().forEach((name, evidence) -> {
            if (List.of("keySize", "keyLength", "keyLengthBits", "mode", "padding").contains(name)) {
                techDetails.add(name + ": " + evidence.value());
            }
        });

        List<String> evidence     = rules.buildEvidenceLines(mergedRep, group);
        List<String> questions    = rules.openQuestionItems(mergedRep, group);
        List<ReviewQuestion> reviewAsks = rules.buildReviewQuestions(mergedRep, group);
        String migrationAction  = migrationAction(mergedRep, group);
        List<String> verification = verificationSteps(mergedRep, group);
        String isolation        = isolationAction(group);
        // The algorithm's own PQC alternatives are used only when it has metadata and a non-empty
        // list; otherwise three generic decision factors take their place.
        List<String> alternatives = mergedRep.algorithmMetadata() != null
                && !mergedRep.algorithmMetadata().pqcAlternatives().isEmpty()
                ? mergedRep.algorithmMetadata().pqcAlternatives()
                : List.of("Cryptographic purpose", "Provider support", "Interoperability requirements");
        // A CRITICAL or HIGH merged finding takes precedence; otherwise a manual-assessment flag
        // on the group or on any finding picks the second wording, and everything else gets the
        // tracking wording.
        String nextStep = mergedRep.quantumRisk() == QuantumRisk.CRITICAL || mergedRep.quantumRisk() == QuantumRisk.HIGH
                ? "Review this grouped crypto operation for post-quantum migration."
                : group.groupAssessment().manualAssessmentRequired()
                        || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired)
                                ? "Resolve manual assessment items before accepting this crypto usage."
                                : "Review implementation details and keep current scanner facts for tracking.";

        return new OperationGroupReview(
                weaknessStatus,
                behavior,
                techDetails,
                evidence,
                questions,
                reviewAsks,
                migrationAction,
                verification,
                isolation,
                alternatives,
                nextStep
        );
    }
}
