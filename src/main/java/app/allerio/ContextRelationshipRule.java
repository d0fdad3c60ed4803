/*
 * Refines parameters and links findings for Java key, IV, digest and MAC calls within one
 * operation group. refineContributions first rewrites the key or iv contribution of SecretKeySpec,
 * KeyParameter, GCMParameterSpec and IvParameterSpec findings. A resolved byte-array literal is
 * normalized to a compact comma list and, when the same finding has offset or length evidence,
 * sliced; anything it cannot parse or slice becomes an unresolved placeholder. It then appends
 * unresolved placeholder slots for HMac.init and Cipher.init findings that carry a context scope.
 * matchContextRelation takes a sink finding, a source finding and a relation slot and reports
 * either a parameter-name map (whose values name sink slots such as tagLengthBits) or a snapshot
 * relation.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContextRelationshipRule implements GroupingRule {
    /**
     * Digest classes whose constructor (or SHA256Digest.newInstance) can act as a source for HMac
     * construction, reset, copy or a copying constructor.
     */
    private static final Set<String> sha2DigestClassNames = Set.of(
            "SHA1Digest", "SHA224Digest", "SHA256Digest", "SHA384Digest", "SHA512Digest"
    );
    /**
     * Digest classes whose constructor or copy call can act as a source; unlike the set above,
     * HMac construction is not matched for them.
     */
    private static final Set<String> legacyDigestClassNames = Set.of(
            "MD5Digest", "RIPEMD160Digest", "SM3Digest"
    );
    /**
     * Matches a whole `new byte[]{...}` expression, brackets optional, and captures the decimal
     * numbers in group 1, separated by commas or whitespace with an optional trailing comma. For
     * example, "new byte[] { 1, -2, 3, }" captures "1, -2, 3,".
     */
    private static final Pattern byteLiteralPattern = Pattern.compile(
            "new\\s+byte\\s*(?:\\[\\s*]\\s*)?\\{\\s*(-?\\d+(?:(?:\\s*,\\s*|\\s+)-?\\d+)*\\s*,?)\\s*}"
    );

    @Override
    public String name() {
        return "java-context-relationships";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        // True when at least one finding in the group uses one of these six API keys; the set is
        // rebuilt for each finding checked.
        return group.findings().stream().anyMatch(finding -> Set.of(
                "java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec",
                "java:jca:javax.crypto.spec.GCMParameterSpec.GCMParameterSpec",
                "java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec",
                "java:jca:javax.crypto.Cipher.init",
                "java:bouncycastle:org.bouncycastle.crypto.params.KeyParameter.KeyParameter",
                "java:bouncycastle:org.bouncycastle.crypto.macs.HMac.init"
        ).contains(finding.catalogEvidence().catalogApiKey()));
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {
        List<GroupParameterContribution> refined = new ArrayList<>();
        for (GroupParameterContribution contribution : contributions) {
            String apiKey = contribution.finding().catalogEvidence().catalogApiKey();
            // Because && binds tighter than ||, this is true only for the key slot of
            // SecretKeySpec or KeyParameter, or the iv slot of GCMParameterSpec or
            // IvParameterSpec; every other contribution passes through unchanged.
            boolean byteBuilder = Set.of(
                    "java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec",
                    "java:bouncycastle:org.bouncycastle.crypto.params.KeyParameter.KeyParameter"
            ).contains(apiKey) && "key".equals(contribution.parameterName())
                    || Set.of(
                    "java:jca:javax.crypto.spec.GCMParameterSpec.GCMParameterSpec",
                    "java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec"
            ).contains(apiKey) && "iv".equals(contribution.parameterName());
            if (!byteBuilder) {
                refined.add(contribution);
                continue;
            }
            // Byte-array literals are normalized and, when offset/length are given, sliced.
            ParameterEvidence value = contribution.evidence();
            // Offset and length are looked up in the incoming list, not in refined, and matched to
            // this exact finding object.
            ParameterEvidence offset = findEvidence(contribution.finding(), contributions, "offset");
            ParameterEvidence length = findEvidence(contribution.finding(), contributions, "length");
            // MISSING evidence counts as absent, so a slice is attempted when either bound is
            // present.
            boolean hasSlice = isUsable(offset) || isUsable(length);
            List<String> bytes = parseByteArrayLiteral(value);
            if (bytes == null) {
                // An unparseable value cannot be sliced, so with a slice it is replaced by a
                // placeholder; without one the original contribution is kept as is.
                refined.add(hasSlice ? unresolvedContribution(
                        contribution.finding(), contribution.parameterName(), ""
                ) : contribution);
                continue;
            }
            if (hasSlice) {
                Integer start = parseIntValue(offset);
                Integer sliceLength = parseIntValue(length);
                // Both bounds must parse, so an offset with no length still yields a placeholder.
                // The length test is written as a subtraction so that start plus length cannot
                // overflow int. With 16 bytes and offset 4, length 12 passes and keeps elements 4
                // to 15, while length 13 fails because 13 > 12.
                if (start == null || sliceLength == null || start > bytes.size() || sliceLength > bytes.size() - start) {
                    refined.add(unresolvedContribution(
                            contribution.finding(), contribution.parameterName(), ""
                    ));
                    continue;
                }
                bytes = bytes.subList(start, start + sliceLength);
            }
            // For example, "new byte[] { 1, -2 }" becomes "new byte[]{1,-2}"; the same string is
            // used as the contribution's value.
            String normalized = "new byte[]{" + String.join(",", bytes) + "}";
            // Keeps the detected expression, confidence, source and flow path, but marks the value
            // as a resolved literal and passes an empty final list.
            ParameterEvidence resolved = new ParameterEvidence(
                    value.detectedExpression(), normalized, ParameterResolution.RESOLVED,
                    value.confidence(), ParameterOrigin.LITERAL, value.evidenceSource(),
                    value.flowPath(), List.of()
            );
            refined.add(new GroupParameterContribution(
                    contribution.finding(), contribution.parameterName(), resolved, normalized
            ));
        }
        // Calls with a context scope get placeholder slots to be filled from related findings.
        for (CryptoFinding finding : group.findings()) {
            // Only findings with a non-blank context scope get placeholder slots; the scope must
            // be non-null for isBlank.
            if (finding.catalogEvidence().contextScope().isBlank()) {
                continue;
            }
            if ("java:bouncycastle:org.bouncycastle.crypto.macs.HMac.init"
                    .equals(finding.catalogEvidence().catalogApiKey())) {
                // The key slot records "params" as its flow variable.
                refined.add(unresolvedContribution(finding, "key", "params"));
            }
            if ("java:jca:javax.crypto.Cipher.init".equals(finding.catalogEvidence().catalogApiKey())) {
                ParameterEvidence params = findEvidence(finding, contributions, "params");
                // The flow variable is "params" only when this Cipher.init finding has params
                // evidence that is itself unresolved; otherwise it is empty.
                String paramsExpression = params != null
                        && params.resolution() == ParameterResolution.DYNAMIC_OR_UNRESOLVED
                        ? "params" : "";
                refined.add(unresolvedContribution(finding, "iv", paramsExpression));
                refined.add(unresolvedContribution(finding, "tagLengthBits", paramsExpression));
            }
        }
        return refined;
    }

    /**
     * Returns the literal's bytes as decimal strings, or null when the evidence is not resolved,
     * the text does not match, or any token is out of byte range. For example, "new byte[]{0x1F}"
     * fails the pattern and "new byte[]{200}" fails the range check.
     */
    private static List<String> parseByteArrayLiteral(ParameterEvidence value) {
        if (value.resolution() != ParameterResolution.RESOLVED) {
            return null;
        }
        Matcher matcher = byteLiteralPattern.matcher(value.value().trim());
        if (!matcher.matches()) {
            return null;
        }
        List<String> bytes = new ArrayList<>();
        // Splitting drops the trailing empty string left by a final comma; tokens with leading
        // zeros such as "007" are rejected by the check below.
        for (String token : matcher.group(1).trim().split("[\\s,]+")) {
            if (!token.matches("-?(?:0|[1-9][0-9]*)")) {
                return null;
            }
            try {
                // The catch covers tokens too long for an int, such as a twenty-digit number.
                int number = Integer.parseInt(token);
                if (number < Byte.MIN_VALUE || number > Byte.MAX_VALUE) {
                    return null;
                }
                // Rewriting through Integer.toString turns "-0" into "0".
                bytes.add(Integer.toString(number));
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        return bytes;
    }

    private static ParameterEvidence findEvidence(
            CryptoFinding owner,
            List<GroupParameterContribution> contributions,
            String slot
    ) {
        // Returns the evidence of the first contribution for this exact finding object with the
        // given slot name, or null when there is none.
        return contributions.stream()
                .filter(contribution -> contribution.finding() == owner
                        && slot.equals(contribution.parameterName()))
                .map(GroupParameterContribution::evidence).findFirst().orElse(null);
    }

    private static boolean isUsable(ParameterEvidence evidence) {
        return evidence != null && evidence.resolution() != ParameterResolution.MISSING;
    }

    private static Integer parseIntValue(ParameterEvidence evidence) {
        // Only unsigned decimals without leading zeros are accepted, so "-1" and "08" give null,
        // as does a value too large for an int.
        if (!isUsable(evidence) || evidence.resolution() != ParameterResolution.RESOLVED
                || !evidence.value().matches("0|[1-9][0-9]*")) {
            return null;
        }
        try {
            return Integer.valueOf(evidence.value());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static GroupParameterContribution unresolvedContribution(
            CryptoFinding finding,
            String parameterName,
            String flowVariable
    ) {
        // The flow variable becomes the detected expression; the value is empty and the confidence
        // LOW.
        ParameterEvidence evidence = new ParameterEvidence(
                flowVariable, "", ParameterResolution.DYNAMIC_OR_UNRESOLVED,
                ConfidenceScore.LOW, ParameterOrigin.GROUP_RESOLVED,
                ParameterEvidenceSource.RETAINED_CONTEXT, List.of(), List.of()
        );
        return new GroupParameterContribution(finding, parameterName, evidence, "");
    }

    @Override
    public Optional<ContextRelationshipEvidence> matchContextRelation(
            CryptoFinding sink,
            CryptoFinding source,
            AlleRioContextRelation relation
    ) {
        // Without a source finding no relation can be formed.
        if (source == null) {
            return Optional.empty();
        }
        String sinkApi = sink.catalogEvidence().catalogApiKey();
        String sourceApi = source.catalogEvidence().catalogApiKey();
        // HMac.init fed through its params slot by a KeyParameter takes that key as its own.
        if ("java:bouncycastle:org.bouncycastle.crypto.macs.HMac.init".equals(sinkApi)
                && "java:bouncycastle:org.bouncycastle.crypto.params.KeyParameter.KeyParameter"
                .equals(sourceApi)
                && "params".equals(relation.slot())) {
            return Optional.of(ContextRelationshipEvidence.parameters(Map.of("key", "key")));
        }
        String slot = relation.slot();
        // At most one class name can match, since the source key embeds the class name, so the
        // set's iteration order does not matter. For example, a source MD5Digest.MD5Digest, a sink
        // MD5Digest.copy and the slot "receiver" give a snapshot, while a sink MD5Digest.reset
        // with "sourceDigest" maps the algorithm.
        Optional<ContextRelationshipEvidence> parameters = legacyDigestClassNames.stream()
                .map(name -> {
                    String prefix = "java:bouncycastle:org.bouncycastle.crypto.digests." + name + ".";
                    if (!sourceApi.equals(prefix + name) && !sourceApi.equals(prefix + "copy")) {
                        return Optional.<ContextRelationshipEvidence>empty();
                    }
                    if ("receiver".equals(slot) && sinkApi.equals(prefix + "copy")) {
                        return Optional.of(ContextRelationshipEvidence.snapshot());
                    }
                    if ("sourceDigest".equals(slot) && sinkApi.equals(prefix + name)) {
                        return Optional.of(ContextRelationshipEvidence.snapshot());
                    }
                    if ("sourceDigest".equals(slot) && sinkApi.equals(prefix + "reset")) {
                        return Optional.of(ContextRelationshipEvidence.parameters(
                                Map.of("algorithm", "algorithm")
                        ));
                    }
                    return Optional.<ContextRelationshipEvidence>empty();
                })
                .filter(Optional::isPresent)
                .findFirst()
                .orElse(Optional.empty());
        if (parameters.isPresent()) {
            return parameters;
        }
        // A source matches through the class constructor, or through newInstance only for
        // SHA256Digest.
        Optional<String> sha2 = sha2DigestClassNames.stream()
                .filter(name -> sourceApi.equals("java:bouncycastle:org.bouncycastle.crypto.digests." + name + "." + name)
                        || (name.equals("SHA256Digest") && sourceApi.equals(
                        "java:bouncycastle:org.bouncycastle.crypto.digests." + name + ".newInstance")))
                .findFirst();
        if (sha2.isPresent()) {
            String prefix = "java:bouncycastle:org.bouncycastle.crypto.digests." + sha2.get() + ".";
            // An HMac constructor given this digest as digestObject takes the digest algorithm as
            // its hash.
            if ("java:bouncycastle:org.bouncycastle.crypto.macs.HMac.HMac".equals(sinkApi)
                    && "digestObject".equals(slot)) {
                parameters = Optional.of(ContextRelationshipEvidence.parameters(Map.of("algorithm", "hash")));
            } else if ((prefix + "reset").equals(sinkApi) && "sourceDigest".equals(slot)) {
                parameters = Optional.of(ContextRelationshipEvidence.parameters(Map.of("algorithm", "algorithm")));
            } else if ((prefix + "copy").equals(sinkApi) && "receiver".equals(slot)
                    || (sinkApi.equals(prefix + sha2.get())
                    || sha2.get().equals("SHA256Digest") && sinkApi.equals(prefix + "newInstance"))
                    && "sourceDigest".equals(slot)) {
                parameters = Optional.of(ContextRelationshipEvidence.snapshot());
            } else {
                parameters = Optional.empty();
            }
        } else {
            parameters = Optional.empty();
        }
        if (parameters.isPresent()) {
            return parameters;
        }
        // A JCA clone of a MessageDigest or Mac is a snapshot of the object from getInstance of
        // the same class.
        if ("receiver".equals(relation.slot())
                && ("java:jca:java.security.MessageDigest.clone".equals(sinkApi)
                && "java:jca:java.security.MessageDigest.getInstance".equals(sourceApi)
                || "java:jca:javax.crypto.Mac.clone".equals(sinkApi)
                && "java:jca:javax.crypto.Mac.getInstance".equals(sourceApi))) {
            return Optional.of(ContextRelationshipEvidence.snapshot());
        }
        if ("key".equals(relation.slot())
                && "java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec".equals(sourceApi)) {
            // A SecretKeySpec passed as the key slot gives its key to Cipher.init or Mac.init.
            if (Set.of("java:jca:javax.crypto.Cipher.init", "java:jca:javax.crypto.Mac.init").contains(sinkApi)) {
                return Optional.of(ContextRelationshipEvidence.parameters(Map.of("key", "key")));
            }
        }
        if ("params".equals(relation.slot()) && "java:jca:javax.crypto.Cipher.init".equals(sinkApi)) {
            if ("java:jca:javax.crypto.spec.GCMParameterSpec.GCMParameterSpec".equals(sourceApi)) {
                // The GCM spec's tagLength is mapped to the tagLengthBits slot created on
                // Cipher.init.
                return Optional.of(ContextRelationshipEvidence.parameters(Map.of(
                        "iv", "iv",
                        "tagLength", "tagLengthBits"
                )));
            }
            if ("java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec".equals(sourceApi)) {
                return Optional.of(ContextRelationshipEvidence.parameters(Map.of("iv", "iv")));
            }
        }
        // Any other sink, source and slot combination is not related by this rule.
        return Optional.empty();
    }
}
