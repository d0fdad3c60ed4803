/*
 * Holds the combined assessment for a crypto operation group: the highest quantum risk, whether
 * manual review is needed and why, optional algorithm metadata, risk signals, CWE identifiers and
 * a FIPS source assessment. Instances are immutable. Each with-method copies every component and
 * replaces one, or two for the manual-assessment pair. Callers build a full assessment by chaining
 * these methods from EMPTY or from the three-argument constructor. Every path runs through the
 * compact constructor, so the list checks and copying apply to each derived instance as well.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;

import java.util.List;
import java.util.Objects;

public final record CryptoOperationGroupAssessment(
        QuantumRisk highestQuantumRisk,
        boolean manualAssessmentRequired,
        List<String> manualAssessmentReasons,
        AlgorithmMetadata algorithmMetadata,
        List<RiskSignal> riskSignals,
        List<String> cwes,
        FipsSourceAssessment fipsSourceAssessment
) {
    /**
     * Starting value with UNKNOWN risk, no manual review and empty lists. Algorithm metadata and
     * the FIPS assessment are null here because the short constructor passes null for them.
     */
    public static final CryptoOperationGroupAssessment EMPTY =
            new CryptoOperationGroupAssessment(QuantumRisk.UNKNOWN, false, List.of());

    /**
     * For callers that only know the risk and manual-review state. It fills the list components
     * with empty lists and leaves metadata and the FIPS assessment null, which is allowed because
     * the compact constructor checks neither.
     */
    public CryptoOperationGroupAssessment(
            QuantumRisk highestQuantumRisk,
            boolean manualAssessmentRequired,
            List<String> manualAssessmentReasons
    ) {
        this(highestQuantumRisk, manualAssessmentRequired, manualAssessmentReasons, null, List.of(), List.of(), null);
    }

    /**
     * Rejects a null risk and null lists, then replaces each list with an unmodifiable copy. Later
     * changes to the caller's list therefore do not show through, and a list holding a null
     * element fails here with a NullPointerException.
     */
    public CryptoOperationGroupAssessment {
        highestQuantumRisk = Objects.requireNonNull(highestQuantumRisk, "highestQuantumRisk is required");
        manualAssessmentReasons = List.copyOf(
                Objects.requireNonNull(manualAssessmentReasons, "manualAssessmentReasons are required")
        );
        riskSignals = List.copyOf(Objects.requireNonNull(riskSignals, "riskSignals are required"));
        cwes = List.copyOf(Objects.requireNonNull(cwes, "cwes are required"));
    }

    public CryptoOperationGroupAssessment withAlgorithmMetadata(AlgorithmMetadata algorithmMetadata) {
        return new CryptoOperationGroupAssessment(
                highestQuantumRisk(),
                manualAssessmentRequired(),
                manualAssessmentReasons(),
                algorithmMetadata,
                riskSignals(),
                cwes(),
                fipsSourceAssessment()
        );
    }

    /**
     * Passing null throws a NullPointerException from the compact constructor, unlike
     * withAlgorithmMetadata and withFipsSourceAssessment, which accept null.
     */
    public CryptoOperationGroupAssessment withRiskSignals(List<RiskSignal> riskSignals) {
        return new CryptoOperationGroupAssessment(
                highestQuantumRisk(),
                manualAssessmentRequired(),
                manualAssessmentReasons(),
                algorithmMetadata(),
                riskSignals,
                cwes(),
                fipsSourceAssessment()
        );
    }

    public CryptoOperationGroupAssessment withCwes(List<String> cwes) {
        return new CryptoOperationGroupAssessment(
                highestQuantumRisk(),
                manualAssessmentRequired(),
                manualAssessmentReasons(),
                algorithmMetadata(),
                riskSignals(),
                cwes,
                fipsSourceAssessment()
        );
    }

    /**
     * Overwrites the stored risk without comparing it to the current value, so a lower risk
     * replaces a higher one.
     */
    public CryptoOperationGroupAssessment withQuantumRisk(QuantumRisk quantumRisk) {
        return new CryptoOperationGroupAssessment(
                quantumRisk,
                manualAssessmentRequired(),
                manualAssessmentReasons(),
                algorithmMetadata(),
                riskSignals(),
                cwes(),
                fipsSourceAssessment()
        );
    }

    /**
     * Sets the flag and its reasons in one step. The reasons must be non-null, but an empty list
     * is accepted even when the flag is true.
     */
    public CryptoOperationGroupAssessment withManualAssessment(
            boolean manualAssessmentRequired,
            List<String> reasons
    ) {
        return new CryptoOperationGroupAssessment(
                highestQuantumRisk(),
                manualAssessmentRequired,
                reasons,
                algorithmMetadata(),
                riskSignals(),
                cwes(),
                fipsSourceAssessment()
        );
    }

    public CryptoOperationGroupAssessment withFipsSourceAssessment(FipsSourceAssessment fipsSourceAssessment) {
        return new CryptoOperationGroupAssessment(
                highestQuantumRisk(),
                manualAssessmentRequired(),
                manualAssessmentReasons(),
                algorithmMetadata(),
                riskSignals(),
                cwes(),
                fipsSourceAssessment
        );
    }
}
