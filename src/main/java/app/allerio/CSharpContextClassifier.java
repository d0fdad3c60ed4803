/*
 * Classifies the crypto operation of C# hashing calls from the object finding they act on, and
 * links IncrementalHash Clone calls to the receiver that created them. classifyOperation handles
 * two shapes of call. HashAlgorithm API keys become MAC only when the object is an HMAC
 * constructor finding that is itself marked MAC. IncrementalHash method calls inherit HASHING or
 * MAC from a CreateHash or CreateHMAC object. appliesTo returns false for every group and
 * refineContributions hands back its input list unchanged.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * C# classification for .NET hashing contexts: HashAlgorithm calls on HMAC objects, and
 * IncrementalHash calls on contexts created by CreateHash or CreateHMAC.
 */
public final class CSharpContextClassifier implements GroupingRule {
    /**
     * Method names that follow the IncrementalHash prefix and may inherit an operation; a name
     * outside this set gives an empty result rather than UNKNOWN.
     */
    private static final Set<String> incrementalHashMethods = Set.of(
            "AppendData",
            "GetCurrentHash",
            "GetHashAndReset",
            "TryGetCurrentHash",
            "TryGetHashAndReset",
            "Clone"
    );
    /**
     * Full API keys compared exactly; a hit makes classifyOperation return a present value even
     * when no HMAC object matches.
     */
    private static final Set<String> hashApiKeys = Set.of(
            "csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash",
            "csharp:cryptography:System.Security.Cryptography.HashAlgorithm.TransformBlock",
            "csharp:cryptography:System.Security.Cryptography.HashAlgorithm.TransformFinalBlock",
            "csharp:cryptography:System.Security.Cryptography.HashAlgorithm.Hash",
            "csharp:cryptography:System.Security.Cryptography.HashAlgorithm.Initialize"
    );
    /**
     * Each name forms a constructor key as prefix + name + "." + name, e.g. HMACSHA256 gives
     * "csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256".
     */
    private static final Set<String> hmacAlgorithmNames = Set.of(
            "HMACMD5", "HMACSHA1", "HMACSHA256", "HMACSHA384", "HMACSHA512"
    );

    @Override
    public String name() {
        return "csharp-context-classification";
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
    public Optional<CryptoOperation> classifyOperation(CryptoFinding finding, CryptoFinding object) {
        // HashAlgorithm keys are checked first and return early, so they never reach the
        // IncrementalHash path below.
        if (finding.functionMetadata() != null
                && hashApiKeys.contains(finding.functionMetadata().apiKey())) {
            // UNKNOWN stays the answer when the object is null, has no metadata, or is not one of
            // the HMAC constructors.
            var operation = CryptoOperation.UNKNOWN;
            if (object != null && object.functionMetadata() != null) {
                var hmacPrefix = "csharp:cryptography:System.Security.Cryptography.";
                for (var algorithm : hmacAlgorithmNames) {
                    if ((hmacPrefix + algorithm + "." + algorithm).equals(object.functionMetadata().apiKey())) {
                        // A matching HMAC constructor still yields UNKNOWN unless its own
                        // operation is MAC; break stops after the single name that matched.
                        operation = object.operation() == CryptoOperation.MAC
                                ? CryptoOperation.MAC
                                : CryptoOperation.UNKNOWN;
                        break;
                    }
                }
            }
            return Optional.of(operation);
        }

        // Empty means this rule has no opinion, which differs from a present UNKNOWN.
        if (!isIncrementalHashFinding(finding)) {
            return Optional.empty();
        }
        // Relies on the name sharing the prefix that was checked on the apiKey; e.g.
        // "System.Security.Cryptography.IncrementalHash.AppendData" yields "AppendData".
        var method = finding.functionMetadata().name()
                .substring("System.Security.Cryptography.IncrementalHash.".length());
        if (!incrementalHashMethods.contains(method)) {
            return Optional.empty();
        }
        if (!isIncrementalHashFinding(object)) {
            // Without an IncrementalHash object there is no operation to inherit.
            return Optional.of(CryptoOperation.UNKNOWN);
        }
        var allocation = object.functionMetadata().name();
        // Only the two factory methods create a context whose operation can be inherited; any
        // other IncrementalHash object, such as one produced by Clone, gives UNKNOWN.
        if (!allocation.equals("System.Security.Cryptography.IncrementalHash.CreateHash")
                && !allocation.equals("System.Security.Cryptography.IncrementalHash.CreateHMAC")) {
            return Optional.of(CryptoOperation.UNKNOWN);
        }

        var contextOperation = object.operation();
        // The factory's operation passes through only if it is HASHING or MAC; e.g. a CreateHMAC
        // object marked MAC makes a later AppendData MAC.
        var operation = contextOperation == CryptoOperation.HASHING
                || contextOperation == CryptoOperation.MAC
                ? contextOperation
                : CryptoOperation.UNKNOWN;
        return Optional.of(operation);
    }

    @Override
    public Optional<ContextRelationshipEvidence> matchContextRelation(
            CryptoFinding action,
            CryptoFinding object,
            AlleRioContextRelation relation
    ) {
        // Both findings must be IncrementalHash calls and the relation slot must be "receiver";
        // calling equals on the literal treats a null slot as a mismatch.
        if (!isIncrementalHashFinding(action)
                || !isIncrementalHashFinding(object)
                || !"receiver".equals(relation.slot())) {
            return Optional.empty();
        }
        // Clone is linked only to a receiver created by CreateHash or CreateHMAC.
        var actionName = action.functionMetadata().name();
        if (!actionName.equals("System.Security.Cryptography.IncrementalHash.Clone")) {
            return Optional.empty();
        }
        var source = object.functionMetadata().name();
        if (!source.equals("System.Security.Cryptography.IncrementalHash.CreateHash")
                && !source.equals("System.Security.Cryptography.IncrementalHash.CreateHMAC")) {
            return Optional.empty();
        }
        // Snapshot evidence is the only kind of relation this rule produces.
        return Optional.of(ContextRelationshipEvidence.snapshot());
    }

    /**
     * A null finding or null metadata gives false, so callers can pass the object finding
     * unchecked; the apiKey itself must be non-null.
     */
    private static boolean isIncrementalHashFinding(CryptoFinding finding) {
        return finding != null
                && finding.functionMetadata() != null
                && finding.functionMetadata().apiKey().startsWith(
                "csharp:cryptography:System.Security.Cryptography.IncrementalHash.");
    }
}
