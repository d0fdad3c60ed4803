/*
 * Derives CWE assessments from crypto parameter evidence: hard-coded key material, literal IVs or
 * nonces with CBC or stream-like modes, ECB mode, literal RNG seeds and literal password salts.
 * assess and assessGroup each build a name-to-evidence map and a name-to-value map and hand both
 * to assessOperation, which runs five checks into one list deduplicated by CWE ID.
 * assessGroupEvidence runs only the IV and mode check, with an encrypt flag supplied by the
 * caller. Every check except the ECB check requires resolved, non-blank literal evidence. Names
 * are compared after normalizeName, so camelCase, kebab-case and snake_case spellings compare
 * equal.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ParameterCweRules
        implements CweRule, GroupCweRule {

    /**
     * The finding counts as encryption only when its FIPS operation is ENCRYPT; the metadata
     * argument is not used.
     */
    @Override
    public final List<CweAssessment> assess(CryptoFinding finding,
                                            AlgorithmMetadata metadata) {
        return assessOperation(
                finding.operation(),
                finding.fipsOperation()
                        == FipsOperation.ENCRYPT,
                finding.parameterEvidence(),
                finding.parameters()
        );
    }

    /**
     * Uses only group evidence that is resolved and free of conflicts. The value map mirrors that
     * evidence, so mode extraction sees the same entries as the evidence checks.
     */
    @Override
    public final List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        Map<String, ParameterEvidence> resolved =
                collectResolvedParameters(group);
        Map<String, String> parameters = new LinkedHashMap<>();
        resolved.forEach((name, evidence) ->
                parameters.put(name, evidence.value()));
        // Encryption needs at least one ENCRYPT finding and no finding with any value other than
        // ENCRYPT or UNKNOWN. Example: [ENCRYPT, UNKNOWN] gives true, while [UNKNOWN, UNKNOWN], an
        // empty group, or any mix that includes another FIPS operation gives false.
        boolean encrypt = group.findings().stream().anyMatch(finding ->
                finding.fipsOperation()
                        == FipsOperation.ENCRYPT)
                && group.findings().stream().allMatch(finding ->
                finding.fipsOperation()
                        == FipsOperation.ENCRYPT
                        || finding.fipsOperation()
                        == FipsOperation.UNKNOWN);
        return assessOperation(
                group.operation(),
                encrypt,
                resolved,
                parameters
        );
    }

    /**
     * The checks run in a fixed order into one list, and addIfAbsent keeps the first entry per CWE
     * ID, so the result holds at most one assessment of each ID.
     */
    private List<CweAssessment> assessOperation(
            CryptoOperation operation,
            boolean encrypt,
            Map<String, ParameterEvidence> parameterEvidence,
            Map<String, String> parameters) {
        List<CweAssessment> assessments = new ArrayList<>();
        addKeyMaterialCwe(parameterEvidence, assessments);
        addSymmetricModeCwe(
                operation,
                encrypt,
                parameterEvidence,
                parameters,
                assessments
        );
        addEcbCwe(operation, parameters, assessments);
        addRngSeedCwe(operation, parameterEvidence, assessments);
        addPasswordSaltCwe(operation, parameterEvidence, assessments);
        return List.copyOf(assessments);
    }

    /**
     * Applies only the IV and mode check to the group's filtered evidence. The encrypt decision is
     * left to the caller rather than derived from the findings' FIPS operations.
     */
    final List<CweAssessment> assessGroupEvidence(
            CryptoOperationGroup group,
            boolean encrypt) {
        Map<String, ParameterEvidence> resolved =
                collectResolvedParameters(group);
        Map<String, String> parameters = new LinkedHashMap<>();
        resolved.forEach((name, evidence) ->
                parameters.put(name, evidence.value()));
        List<CweAssessment> assessments = new ArrayList<>();
        addSymmetricModeCwe(
                group.operation(),
                encrypt,
                resolved,
                parameters,
                assessments
        );
        return List.copyOf(assessments);
    }

    /**
     * Keeps only resolved, non-conflicting group entries, keyed and ordered as in the group map.
     * Conflicts match by normalized name, so a conflict on "keySize" also removes a "key_size"
     * entry.
     */
    private Map<String, ParameterEvidence> collectResolvedParameters(
            CryptoOperationGroup group) {
        Map<String, ParameterEvidence> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterEvidence> entry :
                group.groupEvidence().resolvedParameters().entrySet()) {
            String name = entry.getKey();
            ParameterEvidence value = entry.getValue();
            if (value.resolution() != ParameterResolution.RESOLVED) {
                continue;
            }
            boolean conflicting = group.groupEvidence().conflicts().stream()
                    .anyMatch(conflict ->
                            normalizeName(conflict.parameterName())
                                    .equals(normalizeName(name))
                    );
            if (conflicting) {
                continue;
            }
            // Prefer a finding's own literal evidence with the same value over the merged group evidence
            Optional<ParameterEvidence> findingLiteral = group.findings().stream()
                    .flatMap(finding ->
                            finding.parameterEvidence().entrySet().stream())
                    .filter(candidate ->
                            normalizeName(candidate.getKey())
                                    .equals(normalizeName(name)))
                    .map(Map.Entry::getValue)
                    .filter(this::isResolvedLiteral)
                    .filter(evidence -> evidence.value().equals(value.value()))
                    .findFirst();
            // Substituting the finding's evidence matters because later checks test the origin
            // through isResolvedLiteral. A group entry whose own origin is not LITERAL still
            // passes when some finding holds the same value as a literal. The first such finding,
            // in group order, supplies the evidence.
            resolved.put(name, findingLiteral.orElse(value));
        }
        return resolved;
    }

    /**
     * Stops at the first key-like literal, so several hard-coded keys still produce only one
     * CWE-321.
     */
    private void addKeyMaterialCwe(
            Map<String, ParameterEvidence> parameterEvidence,
            List<CweAssessment> assessments) {
        for (Map.Entry<String, ParameterEvidence> entry :
                parameterEvidence.entrySet()) {
            if (isKeyMaterial(entry.getKey(), entry.getValue())) {
                addIfAbsent(
                        assessments,
                        cweAssessment(
                    "CWE-321",
                            "HIGH",
                            CweEvidenceLevel.D3_DATAFLOW
                        )
                );
                return;
            }
        }
    }

    /**
     * Flags only encryption calls that have a literal IV or nonce. CBC gives CWE-329, and GCM,
     * CTR, CCM, EAX, OCB, CFB or OFB give CWE-1204. Any other mode, including the empty string
     * from extractCipherMode, adds nothing. Example: "AES/GCM/NoPadding" with a literal iv gives
     * CWE-1204.
     */
    private void addSymmetricModeCwe(
            CryptoOperation operation,
            boolean encrypt,
            Map<String, ParameterEvidence> parameterEvidence,
            Map<String, String> parameters,
            List<CweAssessment> assessments) {
        if (operation != CryptoOperation.SYMMETRIC_ENCRYPTION
                || !encrypt
                || !hasIvParameter(parameterEvidence)) {
            return;
        }
        String mode = extractCipherMode(parameters);
        if ("CBC".equals(mode)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-329",
                            "HIGH",
                            CweEvidenceLevel.D3_DATAFLOW
                    )
            );
            return;
        }
        if (List.of(
                "GCM", "CTR", "CCM", "EAX", "OCB",
                "CFB", "OFB").contains(mode)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-1204",
                            "HIGH",
                            CweEvidenceLevel.D3_DATAFLOW
                    )
            );
        }
    }

    /**
     * Unlike the IV check, this needs neither the encrypt flag nor literal evidence. Any ECB mode
     * read from the plain value map on symmetric encryption yields CWE-327.
     */
    private static void addEcbCwe(
            CryptoOperation operation,
            Map<String, String> parameters,
            List<CweAssessment> assessments) {
        if (operation != CryptoOperation.SYMMETRIC_ENCRYPTION) {
            return;
        }
        if ("ECB".equals(extractCipherMode(parameters))) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-327",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
    }

    /**
     * Any parameter whose normalized name contains SEED counts; for example, "randomSeed" becomes
     * "RANDOM_SEED". The first literal match adds CWE-337 and ends the scan.
     */
    private void addRngSeedCwe(
            CryptoOperation operation,
            Map<String, ParameterEvidence> parameterEvidence,
            List<CweAssessment> assessments) {
        if (operation != CryptoOperation.RNG) {
            return;
        }
        for (Map.Entry<String, ParameterEvidence> entry :
                parameterEvidence.entrySet()) {
            if (isSeedName(entry.getKey())
                    && isResolvedLiteral(entry.getValue())) {
                addIfAbsent(
                        assessments,
                        cweAssessment(
                    "CWE-337",
                            "HIGH",
                            CweEvidenceLevel.D3_DATAFLOW
                        )
                );
                return;
            }
        }
    }

    /**
     * Applies only to password KDFs, and the first salt-named literal decides the result. A value
     * equal to "null", ignoring case and surrounding spaces, gives CWE-759; any other value gives
     * CWE-760. For example, salt="NULL" gives CWE-759 and salt="abc" gives CWE-760.
     */
    private void addPasswordSaltCwe(
            CryptoOperation operation,
            Map<String, ParameterEvidence> parameterEvidence,
            List<CweAssessment> assessments) {
        if (operation != CryptoOperation.KDF_PASSWORD) {
            return;
        }
        for (Map.Entry<String, ParameterEvidence> entry :
                parameterEvidence.entrySet()) {
            if (isSaltName(entry.getKey())
                    && isResolvedLiteral(entry.getValue())) {
                addIfAbsent(
                        assessments,
                        cweAssessment(
                            "null".equalsIgnoreCase(
                                entry.getValue().value().trim())
                                    ? "CWE-759"
                                    : "CWE-760",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                        )
                );
                return;
            }
        }
    }

    /**
     * Exclusions are tested first, so size, length, usage and public-key names never count, even
     * when they also contain SECRET. After normalizeName, "secretKey" becomes "SECRET_KEY" and
     * counts, while "keySize" and "publicKey" do not. "aesKey" becomes "AES_KEY" and does not
     * count either, because only the exact name KEY or one of the listed fragments qualifies.
     */
    private boolean isKeyMaterial(String name, ParameterEvidence evidence) {
        if (!isResolvedLiteral(evidence)) {
            return false;
        }
        String normalized = normalizeName(name);
        return !normalized.contains("KEY_SIZE")
                && !normalized.contains("KEY_LENGTH")
                && !normalized.contains("KEY_USAGE")
                && !normalized.contains("PUBLIC_KEY")
                && ("KEY".equals(normalized)
                || normalized.contains("SECRET")
                || normalized.contains("PRIVATE_KEY")
                || normalized.contains("SYMMETRIC_KEY")
                || normalized.contains("MAC_KEY")
                || normalized.contains("HMAC_KEY"));
    }

    /**
     * True when any IV-named entry is a resolved, non-blank literal.
     */
    private boolean hasIvParameter(
            Map<String, ParameterEvidence> parameterEvidence) {
        return parameterEvidence.entrySet().stream()
                .anyMatch(entry -> isIvName(entry.getKey())
                        && isResolvedLiteral(entry.getValue()));
    }

    /**
     * IV and NONCE must equal the whole normalized name, so "ivBytes" (which normalizes to
     * "IV_BYTES") does not count. INITIALIZATION_VECTOR may appear anywhere in the name, as in
     * "initializationVectorBytes".
     */
    private static boolean isIvName(String name) {
        String normalized = normalizeName(name);
        return "IV".equals(normalized)
                || "NONCE".equals(normalized)
                || normalized.contains("INITIALIZATION_VECTOR");
    }

    private static boolean isSeedName(String name) {
        return normalizeName(name).contains("SEED");
    }

    /**
     * Only exact normalized names qualify: "salt", "passwordSalt" and "kdf-salt" match, while
     * "saltValue", which normalizes to "SALT_VALUE", does not.
     */
    private static boolean isSaltName(String name) {
        String normalized = normalizeName(name);
        return "SALT".equals(normalized)
                || "PASSWORD_SALT".equals(normalized)
                || "KDF_SALT".equals(normalized);
    }

    /**
     * All three conditions are required. A literal that is empty or only whitespace is treated as
     * absent.
     */
    private boolean isResolvedLiteral(ParameterEvidence evidence) {
        return evidence.resolution() == ParameterResolution.RESOLVED
                && evidence.origin() == ParameterOrigin.LITERAL
                && !evidence.value().isBlank();
    }

    // Takes the mode from a MODE parameter, else from the middle part of an "ALG/MODE/PADDING" transformation
    private static String extractCipherMode(Map<String, String> parameters) {
        // A MODE entry takes precedence over any transformation, and the first MODE entry in map
        // order is the one used.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if ("MODE".equals(normalizeName(entry.getKey()))) {
                return entry.getValue().trim().toUpperCase(Locale.ROOT);
            }
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String normalized = normalizeName(entry.getKey());
            if ("TRANSFORMATION".equals(normalized)
                    || "ALGORITHM".equals(normalized)) {
                // The -1 limit keeps trailing empty parts, so "AES/CBC/" still splits into three
                // parts and yields CBC. "AES" and "AES/GCM" have fewer than three parts and are
                // skipped.
                String[] parts = entry.getValue().split("/", -1);
                if (parts.length == 3) {
                    return parts[1].trim().toUpperCase(Locale.ROOT);
                }
            }
        }
        // An empty string means no mode was found, and none of the mode checks match it.
        return "";
    }

    /**
     * Example: "hmacKey" and "hmac-key" both become "HMAC_KEY", which lets isKeyMaterial and the
     * name tests compare spellings uniformly.
     */
    private static String normalizeName(String name) {
        return name.replaceAll("([a-z])([A-Z])", "$1_$2")
                .replace('-', '_')
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Produces an assessment with HIGH confidence, a fixed explanation and empty trailing fields.
     */
    private static CweAssessment cweAssessment(
            String cweId,
            String severity,
            CweEvidenceLevel evidenceLevel) {
        return CweAssessment.affected(
                cweId,
                severity,
                ConfidenceScore.HIGH,
                evidenceLevel,
                "CWE is supported by normalized crypto parameter evidence.",
                "",
                ""
        );
    }

    /**
     * The first entry for each CWE ID wins, and later candidates with the same ID are ignored.
     */
    private static void addIfAbsent(
            List<CweAssessment> assessments,
            CweAssessment candidate) {
        if (assessments.stream().noneMatch(assessment ->
                assessment.cweId().equals(candidate.cweId()))) {
            assessments.add(candidate);
        }
    }
}
