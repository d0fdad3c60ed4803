/*
 * Attaches catalog algorithm metadata to crypto findings, one finding at a time. For each finding
 * it takes the "algorithm" parameter evidence, or the "transformation" evidence when there is no
 * algorithm entry, and looks the value up by name, then by alias, then by the part before a '/'.
 * Only when that evidence is absent or MISSING does it fall back to the catalog's algorithm hint.
 * A match on the hint also writes a synthesized "algorithm" evidence entry. Findings that match
 * nothing are returned unchanged.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class AlgorithmResolver {

    /**
     * Looked up with keys that are trimmed and upper-cased with Locale.ROOT, so an entry whose key
     * is not upper-case is never found.
     */
    private final Map<String, AlgorithmMetadata> algorithmsByName;
    /**
     * Alias targets are used as keys into algorithmsByName exactly as stored, without trimming or
     * upper-casing.
     */
    private final Map<String, String> aliasesByName;

    public AlgorithmResolver(AlgorithmReferenceCatalog referenceCatalog) {
        // Map.copyOf takes immutable snapshots, so later changes to the catalog do not reach this
        // resolver, and it throws on null keys or values.
        this.algorithmsByName = Map.copyOf(Objects.requireNonNull(referenceCatalog).algorithms());
        this.aliasesByName = Map.copyOf(referenceCatalog.aliases());
    }

    /**
     * Output keeps input order with exactly one finding per input, in an immutable list.
     */
    public List<CryptoFinding> resolveAll(List<CryptoFinding> functions) {
        List<CryptoFinding> resolved = new ArrayList<>();
        for (CryptoFinding function : functions) {
            resolved.add(resolveFinding(function));
        }
        return List.copyOf(resolved);
    }

    private CryptoFinding resolveFinding(CryptoFinding finding) {
        ParameterEvidence algorithmEvidence = findAlgorithmEvidence(finding);
        if (isUsableEvidence(algorithmEvidence)) {
            AlgorithmMetadata metadata = lookupMetadata(algorithmEvidence.value());
            if (metadata == null) {
                return finding;
            }
            return finding.withAlgorithmMetadata(metadata);
        }
        // Evidence that is neither null nor MISSING but has CATALOG_DEFAULT origin still drives
        // the lookup by its own value. Only null or MISSING evidence reaches the hint path below.
        if (algorithmEvidence != null && algorithmEvidence.resolution() != ParameterResolution.MISSING) {
            AlgorithmMetadata metadata = lookupMetadata(algorithmEvidence.value());
            if (metadata == null) {
                return finding;
            }
            return finding.withAlgorithmMetadata(metadata);
        }
        // Unlike the evidence branches above, a hint match also records the algorithm as parameter
        // evidence, through withMetadata.
        AlgorithmMetadata metadata = lookupMetadata(finding.catalogEvidence().algorithmHint());
        if (metadata != null) {
            return withMetadata(finding, metadata);
        }
        return finding;
    }

    /**
     * An "algorithm" entry wins even when it is MISSING, so "transformation" is consulted only
     * when no algorithm key exists at all.
     */
    private static ParameterEvidence findAlgorithmEvidence(CryptoFinding finding) {
        ParameterEvidence evidence = findParameterEvidence(finding, "algorithm");
        if (evidence != null) {
            return evidence;
        }
        return findParameterEvidence(finding, "transformation");
    }

    /**
     * Names compare case-insensitively. If two keys differ only by case, the first one in the
     * map's iteration order is returned.
     */
    private static ParameterEvidence findParameterEvidence(CryptoFinding finding, String parameterName) {
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(parameterName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean isUsableEvidence(ParameterEvidence evidence) {
        if (evidence == null) {
            return false;
        }
        if (evidence.resolution() == ParameterResolution.MISSING) {
            return false;
        }
        return evidence.origin() != ParameterOrigin.CATALOG_DEFAULT;
    }

    private static CryptoFinding withMetadata(CryptoFinding finding, AlgorithmMetadata metadata) {
        LinkedHashMap<String, ParameterEvidence> parameterEvidence = new LinkedHashMap<>(finding.parameterEvidence());
        // This replaces only an entry keyed exactly "algorithm". A differently cased key such as
        // "Algorithm" stays beside the new entry.
        parameterEvidence.put("algorithm", new ParameterEvidence(
                "", metadata.name(), ParameterResolution.RESOLVED, ConfidenceScore.HIGH,
                ParameterOrigin.RULE_METADATA, ParameterEvidenceSource.RULE_METADATA, List.of(), List.of()));
        return finding.withParameterEvidenceAndRiskSignals(parameterEvidence, finding.riskSignals())
                .withAlgorithmMetadata(metadata);
    }

    /**
     * Example: "aes/gcm/nopadding" becomes "AES/GCM/NOPADDING". With no name or alias hit, it
     * retries as "AES". An alias hit returns its target, even when that target is absent, with no
     * further retry. A leading '/' (separator 0) ends the search, and each retry shortens the key,
     * so the loop terminates.
     */
    private AlgorithmMetadata lookupMetadata(String algorithmName) {
        String current = algorithmName;
        while (current != null && !current.isBlank()) {
            String key = current.trim().toUpperCase(Locale.ROOT);
            AlgorithmMetadata metadata = algorithmsByName.get(key);
            if (metadata != null) {
                return metadata;
            }
            String aliasedName = aliasesByName.get(key);
            if (aliasedName != null) {
                return algorithmsByName.get(aliasedName);
            }
            // Retry with the part before the first '/' of a transformation string
            int separator = key.indexOf('/');
            if (separator <= 0) {
                return null;
            }
            current = key.substring(0, separator);
        }
        return null;
    }
}
