/*
 * Collapses findings that share a key into one finding per key, keeping keys in first-seen order.
 * The key comes from FindingKeys.keyWithAliases, so the alias map should be built from the same
 * findings beforehand. When two findings collide, prefersReplacement ranks them through ordered
 * tie-breakers: context lifecycle, context relations, free parameters, primary operation, explicit
 * parameters at one location, then parameter evidence size in a shared scope. The first criterion
 * on which they differ decides the winner.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-call state besides the stateless key helper, so one instance can serve repeated
 * deduplicate calls.
 */
final class FindingDeduplicator {

    private final FindingKeys keys = new FindingKeys();

    final List<CryptoFinding> deduplicate(List<CryptoFinding> findings, Map<String, String> contextScopeAliases) {
        Map<String, CryptoFinding> byKey = new LinkedHashMap<>();
        for (CryptoFinding finding : findings) {
            // In merge the kept finding is left and the newcomer is right. The newcomer replaces
            // it only when strictly preferred, so on a full tie the earlier finding survives and
            // the result depends on input order. For findings A then B with the same key, B wins
            // only if prefersReplacement(B, A) is true.
            byKey.merge(keys.keyWithAliases(finding, contextScopeAliases), finding, (left, right) ->
                    prefersReplacement(right, left)
                            ? right : left);
        }
        return new ArrayList<>(byKey.values());
    }

    /**
     * Returns true only when the candidate is strictly better at the first criterion where the two
     * differ. The rules are not symmetric: the context checks run only for a candidate with a
     * context scope, and the primary-operation rule can promote the candidate but never demote it.
     */
    private boolean prefersReplacement(CryptoFinding candidate, CryptoFinding current) {
        // Whether the current finding has a context scope is not checked here; only the
        // candidate's scope gates these three comparisons.
        if (!candidate.catalogEvidence().contextScope().isBlank()) {
            boolean candidateContextLifecycle = FindingFunctionInfo.forFinding(candidate).hasContextLifecycle();
            if (candidateContextLifecycle != FindingFunctionInfo.forFinding(current).hasContextLifecycle()) {
                return candidateContextLifecycle;
            }
            boolean candidateRelations = !candidate.catalogEvidence().contextRelations().isEmpty();
            if (candidateRelations != !current.catalogEvidence().contextRelations().isEmpty()) {
                return candidateRelations;
            }
            // More non-call-scoped parameters wins. For example, a candidate with 2 free
            // parameters replaces a current one with 1.
            long candidateFreeParams = countFreeParameters(candidate);
            long currentFreeParams = countFreeParameters(current);
            if (candidateFreeParams != currentFreeParams) {
                return candidateFreeParams > currentFreeParams;
            }
        }
        // If the current finding is primary and the candidate is not, no early false is returned;
        // evaluation falls through to the later rules.
        if (isPrimaryOperation(candidate) && !isPrimaryOperation(current)) {
            return true;
        }
        // Explicit parameter counts are compared only for the same non-blank catalog API at the
        // same location key, with both source ranges known.
        if (candidate.catalogEvidence().sourceRange().known()
                && current.catalogEvidence().sourceRange().known()
                && !candidate.catalogEvidence().catalogApiKey().isBlank()
                && candidate.catalogEvidence().catalogApiKey().equals(current.catalogEvidence().catalogApiKey())
                && keys.locationKey(candidate).equals(keys.locationKey(current))) {
            long candidateExplicit = countExplicitParameters(candidate);
            long currentExplicit = countExplicitParameters(current);
            if (candidateExplicit != currentExplicit) {
                return candidateExplicit > currentExplicit;
            }
        }
        // As a last resort, within one shared non-blank context scope the finding carrying more
        // parameter evidence entries wins.
        return !candidate.catalogEvidence().contextScope().isBlank()
                && candidate.catalogEvidence().contextScope().equals(current.catalogEvidence().contextScope())
                && candidate.parameterEvidence().size() > current.parameterEvidence().size();
    }

    /**
     * Counts parameters that came from real code. Missing ones, blank expressions and values from
     * rule metadata, catalog defaults or group resolution are excluded.
     */
    private static long countExplicitParameters(CryptoFinding finding) {
        return finding.parameterEvidence().values().stream()
                .filter(evidence -> evidence.resolution() != ParameterResolution.MISSING)
                .filter(evidence -> !evidence.detectedExpression().isBlank())
                .filter(evidence -> !Set.of(ParameterOrigin.RULE_METADATA,
                        ParameterOrigin.CATALOG_DEFAULT,
                        ParameterOrigin.GROUP_RESOLVED).contains(evidence.origin()))
                .count();
    }

    /**
     * Zero for findings without a context lifecycle. Otherwise counts present, non-rule-metadata
     * parameters whose declared lifetime is not "CALL".
     */
    private static long countFreeParameters(CryptoFinding finding) {
        FindingFunctionInfo lifecycle = FindingFunctionInfo.forFinding(finding);
        if (!lifecycle.hasContextLifecycle()) {
            return 0L;
        }
        CryptoContextLifecycleMetadata metadata = finding.functionMetadata().grouping().contextLifecycle();
        return finding.parameterEvidence().entrySet().stream()
                .filter(entry -> !"CALL".equals(metadata.lifetime(entry.getKey())))
                .filter(entry -> entry.getValue().origin() != ParameterOrigin.RULE_METADATA)
                .filter(entry -> entry.getValue().resolution() != ParameterResolution.MISSING)
                .count();
    }

    /**
     * Any asset type other than the four checked counts as primary. For example, a CIPHER finding
     * whose canonical operation is neither symmetric nor asymmetric encryption is non-primary.
     */
    private static boolean isPrimaryOperation(CryptoFinding finding) {
        String assetType = FindingFunctionInfo.forFinding(finding).getAssetType();
        CryptoOperation canonical = CryptoOperation.canonical(finding.operation());
        if ("CIPHER".equals(assetType)) {
            return canonical == CryptoOperation.SYMMETRIC_ENCRYPTION
                    || canonical == CryptoOperation.ASYMMETRIC_ENCRYPTION;
        }
        if ("SIGNATURE".equals(assetType)) {
            return canonical == CryptoOperation.DIGITAL_SIGNATURES;
        }
        if ("KEY_GENERATOR".equals(assetType) || "KEY_PAIR_GENERATOR".equals(assetType)) {
            return canonical == CryptoOperation.ASYMMETRIC_KEYGEN;
        }
        return true;
    }
}
