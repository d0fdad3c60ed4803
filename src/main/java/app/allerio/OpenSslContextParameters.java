/*
 * A grouping rule for OpenSSL encrypt and decrypt init calls that carry a context scope and an
 * enabled lifecycle. For each such finding it drops cipher, key and iv contributions whose
 * argument was NULL. When the cipher argument is one of two known constructor calls, it then fills
 * algorithm, mode and keySize from catalog defaults. Finally it adds unresolved placeholders for
 * the parameters that are still absent. The catalog must be non-null at construction and is only
 * read.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.CryptoFunctionParameterDefault;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class OpenSslContextParameters implements GroupingRule {
    /**
     * Function names that qualify a finding as a context entry, compared exactly with the metadata
     * name.
     */
    private static final Set<String> ENTRY_FUNCTIONS = Set.of("EVP_EncryptInit_ex", "EVP_DecryptInit_ex");
    /**
     * Cipher constructors whose parameter defaults are looked up in the catalog.
     */
    private static final Set<String> CIPHER_NAMES = Set.of("EVP_aes_128_cbc", "EVP_aes_256_gcm");

    private final CryptoFunctionCatalog catalog;

    public OpenSslContextParameters(CryptoFunctionCatalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    @Override
    public String name() {
        return "group-openssl-context";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        return group.findings().stream().anyMatch(this::isContextFunction);
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
        CryptoOperationGroup group,
        List<GroupParameterContribution> contributions
    ) {
        List<GroupParameterContribution> result = new ArrayList<>(contributions);
        for (CryptoFinding finding : group.findings()) {
            if (!isContextFunction(finding)) continue;
            boolean nullCipher = hasNullParameter(finding, "cipher");
            // A contribution is removed only when both hold: the finding's own argument for that
            // name is NULL, and the name is cipher, key or iv.
            result.removeIf(contribution -> contribution.finding() == finding
                && hasNullParameter(finding, contribution.parameterName())
                && Set.of("cipher", "key", "iv").contains(contribution.parameterName()));
            // With a NULL cipher, no defaults or placeholders are added for this finding.
            if (nullCipher) continue;
            ParameterEvidence cipher = finding.parameterEvidence().get("cipher");
            if (cipher != null) {
                // Whitespace is stripped, so "EVP_aes_256_gcm ( )" still matches
                // "EVP_aes_256_gcm()"; a cipher passed through a variable matches neither name.
                String expression = cipher.detectedExpression().replaceAll("\\s+", "");
                for (String cipherName : CIPHER_NAMES) {
                    if (!expression.equals(cipherName + "()")) continue;
                    // The text of the function's API key before the first colon, or the whole key
                    // if it has no colon, prefixes the catalog key; for example, prefix p gives
                    // p:openssl:EVP_aes_128_cbc.
                    String jurisdiction = finding.functionMetadata().apiKey().split(":", 2)[0];
                    for (CryptoFunctionParameterDefault defaultValue : catalog.defaults(jurisdiction + ":openssl:" + cipherName)) {
                        String name = defaultValue.parameterName();
                        // Only algorithm, mode and keySize defaults are taken, and any non-MISSING
                        // contribution for the same finding and name wins over the default.
                        if (!Set.of("algorithm", "mode", "keySize").contains(name)) continue;
                        boolean present = result.stream().anyMatch(contribution -> contribution.finding() == finding
                            && name.equals(contribution.parameterName())
                            && contribution.evidence().resolution() != ParameterResolution.MISSING);
                        if (present) continue;
                        // The default carries the cipher's expression and flow, with
                        // catalog-default origin and reference-catalog source.
                        ParameterEvidence defaultEvidence = new ParameterEvidence(
                            cipher.detectedExpression(),
                            defaultValue.effectiveValue(),
                            ParameterResolution.RESOLVED,
                            defaultValue.confidence(),
                            ParameterOrigin.CATALOG_DEFAULT,
                            ParameterEvidenceSource.REFERENCE_CATALOG,
                            cipher.flowPath(),
                            List.of()
                        );
                        result.add(new GroupParameterContribution(finding, name, defaultEvidence, defaultValue.effectiveValue()));
                    }
                }
            }
            // Every remaining parameter that is still absent, and not passed as NULL, gets a dynamic
            // placeholder built from the cipher evidence; because defaults were added first, it
            // only covers what they did not fill.
            ParameterEvidence cipherEvidence = finding.parameterEvidence().get("cipher");
            if (cipherEvidence != null) {
                for (String parameterName : List.of("algorithm", "mode", "keySize", "keyBytes", "key")) {
                    // Present means there is a non-MISSING contribution; a MISSING one stays in
                    // the list alongside the new placeholder.
                    boolean present = result.stream().anyMatch(contribution -> contribution.finding() == finding
                        && parameterName.equals(contribution.parameterName())
                        && contribution.evidence().resolution() != ParameterResolution.MISSING);
                    if (present || hasNullParameter(finding, parameterName)) continue;
                    ParameterEvidence explicitDynamic = new ParameterEvidence(
                        cipherEvidence.detectedExpression(),
                        "",
                        ParameterResolution.DYNAMIC_OR_UNRESOLVED,
                        cipherEvidence.confidence(),
                        cipherEvidence.origin(),
                        cipherEvidence.evidenceSource(),
                        cipherEvidence.flowPath(),
                        List.of()
                    );
                    result.add(new GroupParameterContribution(finding, parameterName, explicitDynamic, ""));
                }
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    private boolean isContextFunction(CryptoFinding finding) {
        // All five conditions must hold; the library name is compared ignoring case, and the
        // function name exactly.
        return !finding.catalogEvidence().contextScope().isBlank()
            && finding.functionMetadata() != null
            && "openssl".equalsIgnoreCase(finding.functionMetadata().library())
            && ENTRY_FUNCTIONS.contains(finding.functionMetadata().name())
            && finding.functionMetadata().grouping().contextLifecycle().enabled();
    }

    private static boolean hasNullParameter(CryptoFinding finding, String parameterName) {
        ParameterEvidence evidence = finding.parameterEvidence().get(parameterName);
        // Only the trimmed text NULL or nullptr counts, so 0 or a variable holding null does not.
        return evidence != null && Set.of("NULL", "nullptr").contains(evidence.detectedExpression().trim());
    }
}
