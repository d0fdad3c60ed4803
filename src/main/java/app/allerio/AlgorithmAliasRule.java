/*
 * Rewrites the comparison value of resolved algorithm and hash parameters to the spelling used by
 * the algorithm catalog. The goal is that values differing only in case, spaces, underscores or
 * hyphens compare equal. Each value is looked up in the catalog directly and, failing that,
 * through the alias map. A match replaces only the comparison value, and every other contribution
 * passes through in its original order.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class AlgorithmAliasRule implements GroupingRule {

    private final Map<String, AlgorithmMetadata> algorithmsByName;
    private final Map<String, String> aliasesByName;

    public AlgorithmAliasRule(AlgorithmReferenceCatalog catalog) {
        this.algorithmsByName = Objects.requireNonNull(catalog).algorithms();
        this.aliasesByName = catalog.aliases();
    }

    @Override
    public String name() {
        return "group-catalog-algorithm-alias";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        return !group.findings().isEmpty();
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {

        List<GroupParameterContribution> normalized = new ArrayList<>();

        for (GroupParameterContribution contribution : contributions) {

            GroupParameterContribution current = contribution;

            if (
                    "algorithm".equalsIgnoreCase(contribution.parameterName())
                            || "hash".equalsIgnoreCase(contribution.parameterName())
            ) {
                if (contribution.evidence().resolution() == ParameterResolution.RESOLVED) {

                    // Lookups use the trimmed, upper-cased value, so only catalog keys stored in
                    // upper case are ever hit.
                    String originalName = contribution.comparisonValue().trim().toUpperCase(Locale.ROOT);

                    AlgorithmMetadata algorithm = algorithmsByName.get(originalName);

                    if (algorithm == null) {
                        // An unknown name falls back to itself, so the second lookup repeats the
                        // first and stays null.
                        String canonicalName = aliasesByName.getOrDefault(originalName, originalName);
                        algorithm = algorithmsByName.get(canonicalName);
                    }

                    // The catalog name is adopted only when it has the same letters. If an alias
                    // maps AES_128 to an entry named AES-128, both normalize to AES128 and the
                    // value becomes AES-128. An alias leading to a differently spelled name leaves
                    // the value unchanged.
                    if (
                            algorithm != null
                                    && normalizeName(originalName).equals(normalizeName(algorithm.name()))
                    ) {
                        current = contribution.withComparisonValue(algorithm.name());
                    }
                }
            }

            normalized.add(current);
        }

        return List.copyOf(normalized);
    }

    private static String normalizeName(String value) {
        // Upper-cases the value, then drops every run of whitespace, underscores and hyphens, so
        // "sha 256" and "SHA-256" both become SHA256.
        return value.toUpperCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
    }
}
