/*
 * Classifies Go hash method calls such as Sum, Reset and Write by the factory finding that opened
 * their context. It takes part only through classifyOperation: appliesTo always returns false, and
 * refineContributions returns its input unchanged.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class GoHashContextRule implements GroupingRule {

    /**
     * Both sets are matched against functionMetadata().apiKey(), not against the catalog API key
     * that GoCipherContextRule uses.
     */
    private static final Set<String> HASH_METHOD_KEYS = Set.of(
            "go:hash:hash.Hash.Sum",
            "go:hash:hash.Hash.Reset",
            "go:crypto:Hash.Write",
            "go:go-crypto:hash.Write",
            "go:go-crypto:hmac.Write"
    );

    private static final Set<String> HASH_FACTORY_KEYS = Set.of(
            "go:crypto:crypto.hmac.New",
            "go:crypto:crypto.sha256.New",
            "go:crypto:crypto.sha256.New224",
            "go:crypto:crypto.sha512.New",
            "go:crypto:crypto.sha512.New384",
            "go:crypto:crypto.sha512.New512_224",
            "go:crypto:crypto.sha512.New512_256",
            "go:crypto:crypto.md5.New",
            "go:crypto:crypto.sha1.New",
            "go:crypto:crypto.sha3.New224",
            "go:crypto:crypto.sha3.New256",
            "go:crypto:crypto.sha3.New384",
            "go:crypto:crypto.sha3.New512"
    );

    @Override
    public String name() {
        return "go-context-classification";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        return false;
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {
        return contributions;
    }

    @Override
    public Optional<CryptoOperation> classifyOperation(
            CryptoFinding operationFinding,
            CryptoFinding factoryFinding
    ) {

        // A finding outside these hash method keys gets no answer, so the other rules alone decide
        // its operation.
        if (
                operationFinding.functionMetadata() == null
                        || !HASH_METHOD_KEYS.contains(
                        operationFinding.functionMetadata().apiKey()
                )
        ) {
            return Optional.empty();
        }

        // A hash method with no known hash or HMAC factory in its context still answers UNKNOWN,
        // and that answer marks its group as changed in ContextOperationGrouper.
        if (
                factoryFinding == null
                        || factoryFinding.functionMetadata() == null
                        || !HASH_FACTORY_KEYS.contains(
                        factoryFinding.functionMetadata().apiKey()
                )
        ) {
            return Optional.of(CryptoOperation.UNKNOWN);
        }

        // The factory's operation passes through only if it is HASHING or MAC. A Sum inheriting a
        // sha256.New finding classified HASHING becomes HASHING; any other factory operation gives
        // UNKNOWN.
        CryptoOperation operation =
                factoryFinding.operation();

        return Optional.of(
                operation == CryptoOperation.HASHING
                        || operation == CryptoOperation.MAC
                        ? operation
                        : CryptoOperation.UNKNOWN
        );
    }
}
