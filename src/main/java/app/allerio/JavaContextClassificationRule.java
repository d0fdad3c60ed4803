/*
 * Infers the operation of Blake3, KeyGenerator and Cipher calls from the finding that selects the
 * algorithm: the init or getInstance call itself, otherwise the aggregate finding passed in. It
 * returns empty for API keys outside these prefixes and method lists, and UNKNOWN when it
 * recognises the call but has no usable selector. appliesTo is false and refineContributions
 * returns its input, so the rule acts only through classifyOperation.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class JavaContextClassificationRule implements GroupingRule {
    private static final Set<String> cipherMethodNames = Set.of(
            "getInstance", "init", "update", "updateAAD", "doFinal", "wrap", "unwrap", "getAlgorithm",
            "getBlockSize", "getExemptionMechanism", "getIV", "getOutputSize", "getParameters", "getProvider"
    );
    /**
     * Blake3 calls that set up a hash and carry their own operation.
     */
    private static final Set<String> hashInitMethodNames = Set.of("initHash", "initKeyedHash", "initKeyDerivationFunction");
    /**
     * Blake3 calls that take their operation from an earlier init call.
     */
    private static final Set<String> digestMethodNames = Set.of("update", "reset", "doFinalize");
    private static final Set<String> keyGeneratorMethodNames = Set.of("getInstance", "init", "generateKey", "getAlgorithm", "getProvider");

    @Override
    public String name() {
        return "java-context-classification";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        // This rule never takes part in contribution refinement.
        return false;
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {
        // Returns the same list instance, unchanged.
        return contributions;
    }

    @Override
    public Optional<CryptoOperation> classifyOperation(
            CryptoFinding primary,
            CryptoFinding aggregate
    ) {
        String apiKey = primary.catalogEvidence().catalogApiKey();
        String blake3Prefix = "java:apache-commons-codec:org.apache.commons.codec.digest.Blake3.";
        if (apiKey.startsWith(blake3Prefix)) {
            String methodName = apiKey.substring(blake3Prefix.length());
            if (!hashInitMethodNames.contains(methodName) && !digestMethodNames.contains(methodName)) {
                return Optional.empty();
            }
            // Init calls carry their own operation; later calls take it from the aggregate finding.
            CryptoFinding contextualSelector = hashInitMethodNames.contains(methodName) ? primary : aggregate;
            // A non-init Blake3 call with no aggregate cannot be classified.
            if (contextualSelector == null) {
                return Optional.of(CryptoOperation.UNKNOWN);
            }
            String selectorApiKey = contextualSelector.catalogEvidence().catalogApiKey();
            // The selector must itself be a Blake3 init call; for example, a primary Blake3.update
            // with an aggregate Blake3.initKeyedHash takes the aggregate's operation.
            if (selectorApiKey.startsWith(blake3Prefix) && hashInitMethodNames.contains(selectorApiKey.substring(blake3Prefix.length()))) {
                return Optional.of(contextualSelector.operation());
            }
            return Optional.of(CryptoOperation.UNKNOWN);
        }
        if (apiKey.startsWith("java:jca:javax.crypto.KeyGenerator.")) {
            String method = apiKey.substring("java:jca:javax.crypto.KeyGenerator.".length());
            if (!keyGeneratorMethodNames.contains(method)) {
                return Optional.empty();
            }
            // A getInstance call selects for itself; any other KeyGenerator call relies on the
            // aggregate.
            CryptoFinding getInstance = apiKey.equals("java:jca:javax.crypto.KeyGenerator.getInstance") ? primary : aggregate;
            ParameterEvidence algorithm = primary.parameterEvidence().get("algorithm");
            // Without an aggregate, a directly captured algorithm on the primary finding is enough.
            if (getInstance == null && algorithm != null
                    && algorithm.resolution() == ParameterResolution.RESOLVED
                    && algorithm.evidenceSource() == ParameterEvidenceSource.DIRECT_CAPTURE) {
                getInstance = primary;
            }
            // Classification needs algorithm metadata on the selector.
            if (getInstance == null || getInstance.algorithmMetadata() == null) {
                return Optional.of(CryptoOperation.UNKNOWN);
            }
            // A borrowed selector must be a KeyGenerator.getInstance call; for example, an
            // aggregate KeyGenerator.init gives UNKNOWN. The fallback above sets the selector to
            // primary, so it skips this check.
            if (getInstance != primary
                    && !"java:jca:javax.crypto.KeyGenerator.getInstance".equals(getInstance.catalogEvidence().catalogApiKey())) {
                return Optional.of(CryptoOperation.UNKNOWN);
            }
            // SYMMETRIC maps to symmetric encryption and MAC to MAC; every other category,
            // asymmetric included, is UNKNOWN.
            String category = getInstance.algorithmMetadata().category();
            if ("SYMMETRIC".equals(category)) {
                return Optional.of(CryptoOperation.SYMMETRIC_ENCRYPTION);
            }
            if ("MAC".equals(category)) {
                return Optional.of(CryptoOperation.MAC);
            }
            return Optional.of(CryptoOperation.UNKNOWN);
        }

        if (!apiKey.startsWith("java:jca:javax.crypto.Cipher.")) {
            return Optional.empty();
        }
        String cipherMethodName = apiKey.substring("java:jca:javax.crypto.Cipher.".length());
        if (!cipherMethodNames.contains(cipherMethodName)) {
            return Optional.empty();
        }
        // Unlike KeyGenerator, there is no fallback here: a Cipher call without a getInstance
        // selector that has algorithm metadata is UNKNOWN.
        CryptoFinding getInstance = apiKey.equals("java:jca:javax.crypto.Cipher.getInstance") ? primary : aggregate;
        if (getInstance == null
                || !"java:jca:javax.crypto.Cipher.getInstance".equals(getInstance.catalogEvidence().catalogApiKey())
                || getInstance.algorithmMetadata() == null) {
            return Optional.of(CryptoOperation.UNKNOWN);
        }
        // For example, a Cipher.doFinal whose aggregate getInstance has category ASYMMETRIC is
        // classified as asymmetric encryption.
        String category = getInstance.algorithmMetadata().category();
        if ("SYMMETRIC".equals(category)) {
            return Optional.of(CryptoOperation.SYMMETRIC_ENCRYPTION);
        }
        if ("ASYMMETRIC".equals(category)) {
            return Optional.of(CryptoOperation.ASYMMETRIC_ENCRYPTION);
        }
        return Optional.of(CryptoOperation.UNKNOWN);
    }
}
