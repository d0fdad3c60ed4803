/*
 * A grouping rule for Python hash and HMAC copy calls that only relates findings: it claims no
 * group and leaves contributions unchanged. Its match reports snapshot evidence when a copy call's
 * receiver context was created by the corresponding constructor. The constructors it recognizes
 * live in the hmac and hashlib modules, the Crypto.Hash package or the cryptography package.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class PythonContextRelationships implements GroupingRule {
    @Override
    public String name() {
        return "python-context-relationships";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        // Returns false for every group.
        return false;
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
        CryptoOperationGroup group,
        List<GroupParameterContribution> contributions
    ) {
        // Returns the very list passed in, not a copy.
        return contributions;
    }

    @Override
    public Optional<ContextRelationshipEvidence> matchContextRelation(
        CryptoFinding finding,
        CryptoFinding activeContext,
        AlleRioContextRelation relation
    ) {
        // A match is attempted only for the receiver slot with a known active context finding.
        if (activeContext == null || !"receiver".equals(relation.slot())) return Optional.empty();
        String findingKey = finding.catalogEvidence().catalogApiKey();
        String contextKey = activeContext.catalogEvidence().catalogApiKey();
        // Because && binds tighter than ||, each copy key pairs only with its own constructor
        // keys. For hashlib, the context key must be the hashlib prefix followed by one listed
        // name, such as python:hashlib:hashlib.sha256; any other suffix fails.
        boolean standardLibrary =
            "python:hmac:hmac.HMAC.copy".equals(findingKey)
                && Set.of("python:hmac:hmac.new", "python:hmac:hmac.HMAC").contains(contextKey)
            || "python:hashlib:hashlib.hash.copy".equals(findingKey)
                && Set.of(
                "md5",
                "sha1",
                "sha224",
                "sha256",
                "sha384",
                "sha512",
                "sha3_224",
                "sha3_256",
                "sha3_384",
                "sha3_512",
                "blake2b",
                "blake2s",
                "new",
                "shake_128",
                "shake_256"
            ).stream().anyMatch(name -> contextKey.equals("python:hashlib:hashlib." + name));
        // Crypto.Hash copies match only the new constructor of HMAC or SHA256 respectively.
        boolean pycryptodome =
            "python:crypto:Crypto.Hash.HMAC.HMAC.copy".equals(findingKey)
                && "python:crypto:Crypto.Hash.HMAC.new".equals(contextKey)
            || "python:crypto:Crypto.Hash.SHA256.SHA256Hash.copy".equals(findingKey)
                && "python:crypto:Crypto.Hash.SHA256.new".equals(contextKey);
        boolean cryptography =
            "python:cryptography:cryptography.hazmat.primitives.hmac.HMAC.copy".equals(findingKey)
                && "python:cryptography:cryptography.hazmat.primitives.hmac.HMAC".equals(contextKey)
            || "python:cryptography:cryptography.hazmat.primitives.hashes.Hash.copy".equals(findingKey)
                && "python:cryptography:cryptography.hazmat.primitives.hashes.Hash".equals(contextKey);
        // A match in any one of the three families yields snapshot evidence.
        return standardLibrary || pycryptodome || cryptography ? Optional.of(ContextRelationshipEvidence.snapshot()) : Optional.empty();
    }
}
