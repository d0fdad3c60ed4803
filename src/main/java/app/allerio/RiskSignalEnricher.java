/*
 * Rebuilds each finding with extra risk signals and a provider, keeping every other field. Signals
 * come from the finding's plain parameter map: an algorithm, transformation or type value adds
 * algorithm exposure, and a protocol value adds protocol exposure. A key or key-size value adds
 * key material exposure. Existing signals stay first and each signal appears once. The provider is
 * also read from that map, so it replaces whatever provider the finding carried before.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Enriches CryptoFinding objects with RiskSignal indicators derived from their
 * parameters and fills in the provider, defaulting to "DEFAULT".
 */
public final class RiskSignalEnricher {

    public static List<CryptoFinding> enrichAll(List<CryptoFinding> findings) {
        // Returns a mutable list in input order, with one rebuilt finding per input.
        List<CryptoFinding> enriched = new ArrayList<>();
        for (CryptoFinding f : findings) {
            enriched.add(enrichFinding(f));
        }
        return enriched;
    }

    private static CryptoFinding enrichFinding(CryptoFinding finding) {
        // Signals are added to a copy, so the input finding's signal list is left as it was.
        List<RiskSignal> enriched = new ArrayList<>(finding.riskSignals());

        // Signals are detected from parameters(), while the rebuilt finding takes
        // parameterEvidence() as it is.
        addParameterRiskSignals(finding.parameters(), enriched);

        return new CryptoFinding(
                finding.ruleId(),
                finding.operation(),
                finding.cryptoConstruct(),
                finding.findingKind(),
                finding.fipsOperation(),
                finding.fipsPurpose(),
                finding.parameterEvidence(),
                finding.file(),
                finding.line(),
                finding.codeSnippet(),
                finding.antiPattern(),
                enriched,
                finding.confidence(),
                finding.cwes(),
                finding.quantumRisk(),
                resolveProvider(finding.parameters()),
                finding.manualAssessmentRequired(),
                finding.manualAssessmentReasons(),
                finding.objectName(),
                finding.objectScope(),
                finding.objectType(),
                finding.algorithmMetadata(),
                finding.functionMetadata(),
                finding.fipsSourceAssessment(),
                finding.catalogEvidence()
        );
    }

    private static void addParameterRiskSignals(
            Map<String, String> parameters,
            List<RiskSignal> signals
    ) {
        // Keys match exactly. That is why both "keysize" and "keySize" are checked, while a key
        // such as "Algorithm" would not match.
        if (hasNonBlankParameter(parameters, "algorithm") ||
                hasNonBlankParameter(parameters, "transformation") ||
                hasNonBlankParameter(parameters, "type")) {
            addSignal(signals, RiskSignal.ALGORITHM_EXPOSURE);
        }

        if (hasNonBlankParameter(parameters, "protocol")) {
            addSignal(signals, RiskSignal.PROTOCOL_EXPOSURE);
        }

        if (hasNonBlankParameter(parameters, "key") ||
                hasNonBlankParameter(parameters, "keysize") ||
                hasNonBlankParameter(parameters, "keySize")) {
            addSignal(signals, RiskSignal.KEY_MATERIAL_EXPOSURE);
        }
    }

    private static String resolveProvider(Map<String, String> parameters) {
        String provider = parameters.get("provider");
        // Example: a missing, empty or whitespace-only provider gives "DEFAULT"; any other value
        // is returned as is, untrimmed.
        return provider == null || provider.isBlank() ? "DEFAULT" : provider;
    }

    private static boolean hasNonBlankParameter(Map<String, String> parameters, String key) {
        String value = parameters.get(key);
        // Null and whitespace-only values count as absent.
        return value != null && !value.isBlank();
    }

    private static void addSignal(List<RiskSignal> signals, RiskSignal signal) {
        // The contains check keeps each signal once, after any it already had.
        if (!signals.contains(signal)) {
            signals.add(signal);
        }
    }
}
