/*
 * Checks that when an anti-pattern signal finding sits on the same line as a function finding, the
 * merge appends its risk signals to the function finding. The function keeps its own fields, and
 * the merged finding reports an anti-pattern.
 */
package app.allerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RiskSignalMergerTest {

    @Test
    void signalsFromAnAntiPatternOnTheSameLineKeepTheFunctionsOwnFields() {
        CryptoFinding function = finding(FindingKind.CRYPTO_OPERATION, 7, RiskSignal.HARDCODED_ALGORITHM);
        CryptoFinding antiPattern = finding(FindingKind.ANTI_PATTERN_SIGNAL, 7, RiskSignal.WEAK_KEY_SIZE);

        // The first list holds the findings to enrich and the second holds all findings; the
        // single result is the merged function finding.
        CryptoFinding merged = RiskSignalMerger.merge(List.of(function), List.of(function, antiPattern)).get(0);

        // The function's own signal stays first, and the anti-pattern's signal is appended after
        // it.
        assertEquals(List.of(RiskSignal.HARDCODED_ALGORITHM, RiskSignal.WEAK_KEY_SIZE), merged.riskSignals());
        assertTrue(merged.antiPattern());
    }

    /**
     * The two findings differ only in kind, line and their single risk signal.
     */
    private static CryptoFinding finding(FindingKind kind, int line, RiskSignal signal) {
        return new CryptoFinding("rule", CryptoOperation.ASYMMETRIC_KEYGEN, CryptoConstruct.NONE, kind,
                FipsOperation.UNKNOWN, FipsPurpose.UNKNOWN, Map.of(), "A.java", line, "snippet", true,
                List.of(signal), ConfidenceScore.HIGH, List.of(), QuantumRisk.UNKNOWN, "DEFAULT", false, List.of(),
                "generator", "keys@1:1", "java.security.KeyPairGenerator", null, null, null);
    }
}
