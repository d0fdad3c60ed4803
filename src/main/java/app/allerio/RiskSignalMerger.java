/*
 * Copies risk signals from anti-pattern findings onto the crypto function findings reported at the
 * same file and line. Anti-pattern findings are filtered from the canonical list once. Each
 * function keeps its own signals first and gains any new ones in encounter order. A function with
 * nothing new is returned as the same instance, and any other is rebuilt with only the signal list
 * changed.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.ArrayList;
import java.util.List;

public final class RiskSignalMerger {

    public static List<CryptoFinding> merge(
            List<CryptoFinding> cryptoFunctions,
            List<CryptoFinding> canonicalFindings) {
        // Only ANTI_PATTERN_SIGNAL findings contribute, and the rest of the canonical list is
        // ignored.
        List<CryptoFinding> antiPatternFindings = antiPatternFindings(canonicalFindings);
        List<CryptoFinding> merged = new ArrayList<>();
        for (CryptoFinding function : cryptoFunctions) {
            merged.add(applySignals(function, antiPatternFindings));
        }
        return List.copyOf(merged);
    }

    private static List<CryptoFinding> antiPatternFindings(List<CryptoFinding> canonicalFindings) {
        List<CryptoFinding> antiPatterns = new ArrayList<>();
        for (CryptoFinding finding : canonicalFindings) {
            if (finding.findingKind() == FindingKind.ANTI_PATTERN_SIGNAL) {
                antiPatterns.add(finding);
            }
        }
        return antiPatterns;
    }

    private static CryptoFinding applySignals(
            CryptoFinding function,
            List<CryptoFinding> antiPatterns) {
        List<RiskSignal> merged = new ArrayList<>(function.riskSignals());
        for (CryptoFinding antiPattern : antiPatterns) {
            // Location means equal line and equal file string, so differently written paths to the
            // same file do not match.
            if (sameLocation(function, antiPattern)) {
                addUniqueSignals(merged, antiPattern.riskSignals());
            }
        }
        // List equality holds exactly when no signal was added, because addUniqueSignals only
        // appends.
        if (merged.equals(function.riskSignals())) {
            return function;
        }
        return copyWithSignals(function, merged);
    }

    private static boolean sameLocation(CryptoFinding function, CryptoFinding antiPattern) {
        return function.line() == antiPattern.line() && function.file().equals(antiPattern.file());
    }

    /**
     * Skips signals already in the target, but duplicates already present in the function's own
     * list are kept as they are.
     */
    private static void addUniqueSignals(List<RiskSignal> target, List<RiskSignal> source) {
        for (RiskSignal signal : source) {
            if (!target.contains(signal)) {
                target.add(signal);
            }
        }
    }

    /**
     * Rebuilds the finding field by field with the merged signals.
     */
    private static CryptoFinding copyWithSignals(CryptoFinding function, List<RiskSignal> riskSignals) {
        // The arguments are positional, so they must follow the constructor's parameter order, and
        // a new CryptoFinding field must be passed through here as well.
        return new CryptoFinding(
                function.ruleId(),
                function.operation(),
                function.cryptoConstruct(),
                function.findingKind(),
                function.fipsOperation(),
                function.fipsPurpose(),
                function.parameterEvidence(),
                function.file(),
                function.line(),
                function.codeSnippet(),
                function.antiPattern(),
                riskSignals,
                function.confidence(),
                function.cwes(),
                function.quantumRisk(),
                function.provider(),
                function.manualAssessmentRequired(),
                function.manualAssessmentReasons(),
                function.objectName(),
                function.objectScope(),
                function.objectType(),
                function.algorithmMetadata(),
                function.functionMetadata(),
                function.fipsSourceAssessment(),
                function.catalogEvidence());
    }
}
