/*
 * Rebuilds each crypto finding with catalog algorithm metadata, an aggregated confidence, assessed
 * CWEs and notes on crypto parameters that did not resolve. enrichAll walks the list in order; for
 * each finding, metadata is resolved first because both the confidence rule and the CWE collector
 * take it as input. The unresolved notes supply both the note list and the boolean flag of the new
 * finding, while every other field is copied from the original.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Applies catalog metadata, parameter confidence and unresolved-parameter
 * notes to crypto findings.
 */
public final class FindingEnricher {

    /**
     * Keys are upper-cased algorithm names; the public constructor leaves this map empty.
     */
    private final Map<String, AlgorithmMetadata> metadataByName;
    private final CweCollector cweCollector;

    public FindingEnricher() {
        this(Map.of(), new CweCollector());
    }

    private FindingEnricher(
            Map<String, AlgorithmMetadata> metadataByName,
            CweCollector cweCollector) {
        // Map.copyOf rejects null keys and values, and requireNonNull rejects a null map or
        // collector.
        this.metadataByName = Map.copyOf(Objects.requireNonNull(metadataByName));
        this.cweCollector = Objects.requireNonNull(cweCollector);
    }

    /**
     * Returns a new list in input order with one enriched finding per input finding.
     */
    public List<CryptoFinding> enrichAll(List<CryptoFinding> findings) {
        List<CryptoFinding> enriched = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            enriched.add(enrich(finding));
        }
        return enriched;
    }

    private CryptoFinding enrich(CryptoFinding finding) {
        AlgorithmMetadata metadata = resolveMetadata(finding);
        ConfidenceScore confidence = resolveConfidence(finding, metadata);
        List<String> cwes = cweCollector.collectAssessedCwes(finding, metadata);
        List<String> unresolved = describeUnresolved(finding);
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
                finding.riskSignals(),
                confidence,
                cwes,
                finding.quantumRisk(),
                finding.provider(),
                !unresolved.isEmpty(),
                unresolved,
                finding.objectName(),
                finding.objectScope(),
                finding.objectType(),
                metadata,
                finding.functionMetadata(),
                finding.fipsSourceAssessment(),
                finding.catalogEvidence());
    }

    /**
     * An existing metadata object is kept; otherwise the "algorithm" value, then "transformation",
     * is upper-cased and looked up whole, then by the text before its first slash, so
     * "aes/gcm/nopadding" tries "AES/GCM/NOPADDING" and then "AES". A slash at index 0 skips the
     * prefix lookup and gives null.
     */
    private AlgorithmMetadata resolveMetadata(CryptoFinding finding) {
        if (finding.algorithmMetadata() != null) return finding.algorithmMetadata();
        String algorithm = firstParameterValue(finding, "algorithm", "transformation");
        if (algorithm == null || algorithm.isBlank()) return null;

        String upper = algorithm.toUpperCase();
        AlgorithmMetadata direct = metadataByName.get(upper);
        if (direct != null) return direct;

        int slash = upper.indexOf('/');
        if (slash > 0) return metadataByName.get(upper.substring(0, slash));
        return null;
    }

    /**
     * Catalog metadata forces HIGH; without it the strongest non-library parameter confidence is
     * used, and only when no such entry exists does the finding keep its own confidence.
     */
    private static ConfidenceScore resolveConfidence(CryptoFinding finding, AlgorithmMetadata metadata) {
        if (metadata != null) return ConfidenceScore.HIGH;
        Map<String, ConfidenceScore> confidence = collectParameterConfidence(finding);
        if (!confidence.isEmpty()) return aggregateConfidence(confidence);
        return finding.confidence();
    }

    private static Map<String, ConfidenceScore> collectParameterConfidence(CryptoFinding finding) {
        Map<String, ConfidenceScore> confidence = new LinkedHashMap<>();
        for (Map.Entry<String, ConfidenceScore> entry
                : finding.parameterConfidence().entrySet()) {
            // The library and library_evidence entries are left out, so they neither raise the
            // aggregate nor count toward the non-empty check.
            if (!isLibraryParameter(entry.getKey())) {
                confidence.put(entry.getKey(), entry.getValue());
            }
        }
        return confidence;
    }

    private static boolean isLibraryParameter(String key) {
        return "library".equals(key) || "library_evidence".equals(key);
    }

    /**
     * Starts from UNKNOWN and keeps the strongest value seen, so {mode: LOW, padding: MEDIUM}
     * aggregates to MEDIUM and a single HIGH makes the result HIGH.
     */
    private static ConfidenceScore aggregateConfidence(Map<String, ConfidenceScore> confidence) {
        ConfidenceScore aggregate = ConfidenceScore.UNKNOWN;
        for (ConfidenceScore value : confidence.values()) {
            aggregate = mergeConfidence(aggregate, value);
        }
        return aggregate;
    }

    /**
     * Ranks HIGH over MEDIUM over LOW; a pair holding none of the three yields UNKNOWN.
     */
    private static ConfidenceScore mergeConfidence(ConfidenceScore current, ConfidenceScore next) {
        if (next == ConfidenceScore.HIGH || current == ConfidenceScore.HIGH) {
            return ConfidenceScore.HIGH;
        }
        if (next == ConfidenceScore.MEDIUM || current == ConfidenceScore.MEDIUM) {
            return ConfidenceScore.MEDIUM;
        }
        if (next == ConfidenceScore.LOW || current == ConfidenceScore.LOW) {
            return ConfidenceScore.LOW;
        }
        return ConfidenceScore.UNKNOWN;
    }

    private static List<String> describeUnresolved(CryptoFinding finding) {
        List<String> unresolved = new ArrayList<>();
        for (Map.Entry<String, ParameterEvidence> entry
                : finding.parameterEvidence().entrySet()) {
            // Only the listed crypto keys produce notes, compared exactly and case-sensitively,
            // which is why both "keysize" and "keySize" are listed; MISSING gives a fixed message,
            // DYNAMIC_OR_UNRESOLVED a detailed one, and any other resolution none.
            if (!isCryptoParameter(entry.getKey())) continue;
            ParameterEvidence evidence = entry.getValue();
            if (evidence.resolution() == ParameterResolution.MISSING) {
                unresolved.add("Parameter '" + entry.getKey() + "' is missing or unknown.");
            }
            if (evidence.resolution() == ParameterResolution.DYNAMIC_OR_UNRESOLVED) {
                unresolved.add(describeParameter(entry.getKey(), evidence));
            }
        }
        return unresolved;
    }

    private static String describeParameter(String key, ParameterEvidence evidence) {
        // Prefers the detected expression and falls back to the raw value when it is blank, giving
        // for example "Parameter 'mode' is unresolved from ORIGIN evidence: cfg.mode()." where
        // ORIGIN is the origin's constant name.
        String detail = evidence.detectedExpression().isBlank()
                ? evidence.value()
                : evidence.detectedExpression();
        return "Parameter '" + key + "' is unresolved from "
                + evidence.origin().name() + " evidence: " + detail + ".";
    }

    private static boolean isCryptoParameter(String key) {
        return "algorithm".equals(key)
                || "transformation".equals(key)
                || "protocol".equals(key)
                || "type".equals(key)
                || "keysize".equals(key)
                || "keySize".equals(key)
                || "mode".equals(key)
                || "padding".equals(key)
                || "provider".equals(key)
                || "iterations".equals(key)
                || "iterationCount".equals(key)
                || "tagLengthBits".equals(key)
                || "tagLengthBytes".equals(key)
                || "authTagLength".equals(key);
    }

    /**
     * Reads the plain parameters map, not parameter evidence, and returns the first non-blank
     * value by key order without trimming, or "" when none.
     */
    private static String firstParameterValue(CryptoFinding finding, String... keys) {
        Map<String, String> parameters = finding.parameters();
        for (String key : keys) {
            String value = parameters.get(key);
            if (value != null && !value.isBlank()) return value;
        }
        return "";
    }
}
