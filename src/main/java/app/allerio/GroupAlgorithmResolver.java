/*
 * Picks algorithm metadata for each crypto operation group from an algorithm reference catalog, or
 * flags the group for manual assessment when it cannot. For each group the checks run in a fixed
 * order. Conflicting algorithm or transformation evidence is checked first, then the group's
 * resolved parameters. Next, the fallback is blocked when findings carry explicit but unknown
 * algorithm values; otherwise the findings' own metadata or parameters are used. Names are matched
 * upper-cased against catalog names and then aliases, retrying with the part before the first
 * slash.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class GroupAlgorithmResolver {

    private final Map<String, AlgorithmMetadata> algorithmsByName;
    private final Map<String, String> aliasesByName;

    /**
     * The catalog's maps are kept as returned; their keys must be upper-case, because
     * lookupAlgorithm upper-cases the name before every get.
     */
    public GroupAlgorithmResolver(AlgorithmReferenceCatalog catalog) {
        AlgorithmReferenceCatalog algorithmCatalog = Objects.requireNonNull(catalog);
        this.algorithmsByName = algorithmCatalog.algorithms();
        this.aliasesByName = algorithmCatalog.aliases();
    }

    public final List<CryptoOperationGroup> resolveAlgorithms(List<CryptoOperationGroup> groups) {
        List<CryptoOperationGroup> resolved = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            resolved.add(resolveGroup(group));
        }
        return List.copyOf(resolved);
    }

    private CryptoOperationGroup resolveGroup(CryptoOperationGroup group) {
        CryptoOperationGroupAssessment assessment = group.groupAssessment();
        // A conflict wins over everything else: even resolvable evidence is discarded and the
        // metadata is cleared, so a conflicting group never keeps a chosen algorithm.
        if (hasConflictingAlgorithmEvidence(group)) {
            return group.withGroupAssessment(assessment
                    .withAlgorithmMetadata(null)
                    .withManualAssessment(
                            true,
                            appendReasonIfAbsent(
                                    assessment.manualAssessmentReasons(),
                                    "Group algorithm evidence is conflicting."
                            )
                    ));
        }
        // An empty string from firstResolvedAlgorithmValue makes lookupAlgorithm return null at
        // once, so a group without a resolved algorithm parameter falls through to the next
        // checks.
        AlgorithmMetadata resolved = lookupAlgorithm(firstResolvedAlgorithmValue(group));
        if (resolved != null) {
            return group.withGroupAssessment(assessment.withAlgorithmMetadata(resolved));
        }
        // This runs before the fallback so that a finding whose algorithm parameter is a variable,
        // or a literal the catalog lacks, stops the group from borrowing another finding's
        // metadata.
        if (hasUnresolvedExplicitEvidence(group)) {
            return group.withGroupAssessment(assessment
                    .withAlgorithmMetadata(null)
                    .withManualAssessment(
                            true,
                            appendReasonIfAbsent(
                                    assessment.manualAssessmentReasons(),
                                    "Explicit group algorithm evidence is unknown or unresolved; fallback is blocked."
                            )
                    ));
        }
        AlgorithmMetadata fallback = findFindingAlgorithmMetadata(group);
        if (fallback != null) {
            return group.withGroupAssessment(assessment.withAlgorithmMetadata(fallback));
        }
        // With no usable evidence the group is returned unchanged, keeping any metadata and
        // reasons it already had.
        return group;
    }

    private static boolean hasConflictingAlgorithmEvidence(CryptoOperationGroup group) {
        for (CryptoOperationGroupConflict conflict : group.groupEvidence().conflicts()) {
            if ("algorithm".equalsIgnoreCase(conflict.parameterName())
                    || "transformation".equalsIgnoreCase(conflict.parameterName())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnresolvedExplicitEvidence(CryptoOperationGroup group) {
        for (CryptoFinding finding : group.findings()) {
            for (Map.Entry<String, ParameterEvidence> entry
                    : finding.parameterEvidence().entrySet()) {
                var evidence = entry.getValue();
                // Evidence counts as explicit when it is present and is neither a catalog default
                // nor rule metadata. It then blocks the fallback if it is either not RESOLVED or
                // RESOLVED to a value found in neither the algorithm map nor the alias map.
                if (isAlgorithmParameter(entry.getKey())
                        && evidence.resolution() != ParameterResolution.MISSING
                        && evidence.origin() != ParameterOrigin.CATALOG_DEFAULT
                        && evidence.origin() != ParameterOrigin.RULE_METADATA
                        && (evidence.resolution() != ParameterResolution.RESOLVED
                        || lookupAlgorithm(evidence.value()) == null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value of the first RESOLVED algorithm or transformation entry in the map's
     * iteration order, so when both exist that order decides which one wins.
     */
    private static String firstResolvedAlgorithmValue(CryptoOperationGroup group) {
        for (Map.Entry<String, ParameterEvidence> entry
                : group.groupEvidence().resolvedParameters().entrySet()) {
            var evidence = entry.getValue();
            if (isAlgorithmParameter(entry.getKey())
                    && evidence.resolution() == ParameterResolution.RESOLVED) {
                return evidence.value();
            }
        }
        return "";
    }

    /**
     * Metadata already on a finding is preferred over any lookup. Only when no finding has it is
     * each finding tried in turn, first its algorithm parameter and then its transformation
     * parameter.
     */
    private AlgorithmMetadata findFindingAlgorithmMetadata(CryptoOperationGroup group) {
        for (CryptoFinding finding : group.findings()) {
            if (finding.algorithmMetadata() != null) {
                return finding.algorithmMetadata();
            }
        }
        for (CryptoFinding finding : group.findings()) {
            AlgorithmMetadata resolved = lookupAlgorithm(firstParameterValue(
                    finding,
                    "algorithm",
                    "transformation"
            ));
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Tries the exact name, then the alias, then repeats with the text before the first slash. For
     * example, "aes/gcm/nopadding" becomes "AES/GCM/NOPADDING", misses, and is retried as "AES".
     * The loop always ends, because each retry is strictly shorter.
     */
    private AlgorithmMetadata lookupAlgorithm(String value) {
        String candidate = value;
        while (candidate != null && !candidate.isBlank()) {
            String normalized = candidate.trim().toUpperCase(Locale.ROOT);
            AlgorithmMetadata direct = algorithmsByName.get(normalized);
            if (direct != null) {
                return direct;
            }
            String alias = aliasesByName.get(normalized);
            if (alias != null) {
                // An alias that points at a name absent from algorithmsByName yields null without
                // trying the slash prefix.
                return algorithmsByName.get(alias);
            }
            // Retry with the part before the first '/', e.g. the algorithm of a cipher transformation.
            int slash = normalized.indexOf('/');
            // A leading slash (index 0) would leave an empty prefix, so it ends the search just as
            // a missing slash does.
            if (slash <= 0) {
                return null;
            }
            candidate = normalized.substring(0, slash);
        }
        return null;
    }

    private static boolean isAlgorithmParameter(String name) {
        return "algorithm".equalsIgnoreCase(name) || "transformation".equalsIgnoreCase(name);
    }

    /**
     * Returns the first non-blank value among the names, in argument order, or an empty string,
     * which lookupAlgorithm treats as no match.
     */
    private static String firstParameterValue(CryptoFinding finding, String... names) {
        Map<String, String> parameters = finding.parameters();
        for (String name : names) {
            String value = parameters.get(name);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Copies the list before adding, so the assessment's existing list is not modified here, and a
     * reason already present is not repeated on a later pass.
     */
    private static List<String> appendReasonIfAbsent(List<String> reasons, String reason) {
        List<String> output = new ArrayList<>(reasons);
        if (!output.contains(reason)) {
            output.add(reason);
        }
        return output;
    }

}
