/*
 * Flags weak Libgcrypt cipher use, either for one finding or for a whole operation group. The
 * single-finding path reports only an explicitly resolved ECB mode. The group path also reports a
 * literal IV or nonce when the group encrypts without any decrypt call: CWE-329 for CBC, CWE-1204
 * for the modes in cipherModesWithIv. Both paths read parameter evidence only when its resolution
 * is RESOLVED, and the group path stays silent when the group evidence records a conflict on the
 * mode or on the IV/nonce parameter being checked. All assessments share the fixed fields set in
 * affectedAssessment, and group results carry the group id.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class LibgcryptCipherRule implements CweRule, GroupCweRule {
    /**
     * Modes other than CBC that take an IV or nonce. A literal value in one of these modes gives
     * CWE-1204; any other mode, such as ECB or an unresolved "" mode, gives no IV finding.
     */
    private static final Set<String> cipherModesWithIv = Set.of(
            "GCRY_CIPHER_MODE_GCM",
            "GCRY_CIPHER_MODE_CTR",
            "GCRY_CIPHER_MODE_CCM",
            "GCRY_CIPHER_MODE_CFB",
            "GCRY_CIPHER_MODE_OFB",
            "GCRY_CIPHER_MODE_OCB",
            "GCRY_CIPHER_MODE_EAX");

    @Override
    public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata algorithmMetadata) {
        if (!isLibgcryptCipher(finding)) {
            return List.of();
        }
        // resolvedValue returns "" for a missing or unresolved mode, so only a resolved value
        // exactly equal to the ECB constant matches; the comparison is case-sensitive.
        if ("GCRY_CIPHER_MODE_ECB".equals(resolvedValue(finding.parameterEvidence(), "mode"))) {
            return List.of(affectedAssessment(
                    "CWE-327",
                    "Libgcrypt explicitly selects ECB mode."));
        }
        return List.of();
    }

    @Override
    public List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        // Returns early when no finding is a Libgcrypt gcry_cipher_ call, or when the group
        // evidence lists a conflict on "mode". Conflicting mode values therefore never lead to an
        // ECB or IV assessment.
        if (group.findings().stream().noneMatch(this::isLibgcryptCipher)
                || hasParameterConflict(group, "mode")) {
            return List.of();
        }
        final List<CweAssessment> assessments = new ArrayList<>();
        final String mode = resolvedValue(group.groupEvidence().resolvedParameters(), "mode");
        if ("GCRY_CIPHER_MODE_ECB".equals(mode)) {
            assessments.add(affectedAssessment("CWE-327", "Libgcrypt explicitly selects ECB mode."));
        }

        // Counts as encryption only if some Libgcrypt finding calls gcry_cipher_encrypt and none
        // calls gcry_cipher_decrypt, so a group containing both calls is never checked for a fixed
        // IV.
        final boolean encryption = group.findings().stream()
                .anyMatch(finding -> isLibgcryptCipher(finding)
                        && "gcry_cipher_encrypt".equals(finding.functionMetadata().name()))
                && group.findings().stream()
                .noneMatch(finding -> isLibgcryptCipher(finding)
                        && "gcry_cipher_decrypt".equals(finding.functionMetadata().name()));
        final boolean fixedIv = hasFixedParameter(group, "iv") || hasFixedParameter(group, "nonce");
        if (encryption && fixedIv) {
            if ("GCRY_CIPHER_MODE_CBC".equals(mode)) {
                assessments.add(affectedAssessment("CWE-329", "Libgcrypt CBC encryption uses a literal IV."));
            } else if (cipherModesWithIv.contains(mode)) {
                assessments.add(affectedAssessment(
                        "CWE-1204",
                        "Libgcrypt encryption uses a literal IV or nonce."));
            }
        }

        return assessments.stream()
                .map(assessment -> assessment.withGroupId(group.groupId()))
                .collect(Collectors.toList());
    }

    /**
     * A parameter counts as fixed when its group-level value is a non-blank literal. It also
     * counts when that value is resolved but not literal, yet some Libgcrypt finding holds a
     * literal with the same value. A conflict, or missing or unresolved evidence, gives false.
     */
    private boolean hasFixedParameter(CryptoOperationGroup group, String name) {
        final ParameterEvidence evidence = group.groupEvidence().resolvedParameters().get(name);
        if (hasParameterConflict(group, name) || evidence == null
                || evidence.resolution() != ParameterResolution.RESOLVED) {
            return false;
        }
        if (isLiteralValue(evidence)) {
            return true;
        }
        // A finding without this parameter yields null evidence, which isLiteralValue rejects
        // before value() is read.
        return group.findings().stream()
                .filter(this::isLibgcryptCipher)
                .map(finding -> finding.parameterEvidence().get(name))
                .anyMatch(given -> isLiteralValue(given) && given.value().equals(evidence.value()));
    }

    private static boolean hasParameterConflict(CryptoOperationGroup group, String name) {
        // The parameter name is compared case-insensitively, so a conflict recorded under "IV"
        // also blocks "iv".
        return group.groupEvidence().conflicts().stream()
                .anyMatch(conflict -> name.equalsIgnoreCase(conflict.parameterName()));
    }

    /**
     * Null metadata gives false. The library name is compared case-insensitively, but the
     * function-name prefix is case-sensitive.
     */
    private boolean isLibgcryptCipher(CryptoFinding finding) {
        return finding.functionMetadata() != null
                && "libgcrypt".equalsIgnoreCase(finding.functionMetadata().library())
                && finding.functionMetadata().name().startsWith("gcry_cipher_");
    }

    private static String resolvedValue(Map<String, ParameterEvidence> parameters, String name) {
        final ParameterEvidence evidence = parameters.get(name);
        return evidence == null || evidence.resolution() != ParameterResolution.RESOLVED
                ? ""
                : evidence.value();
    }

    private static boolean isLiteralValue(ParameterEvidence evidence) {
        return evidence != null && evidence.resolution() == ParameterResolution.RESOLVED
                && evidence.origin() == ParameterOrigin.LITERAL && !evidence.value().isBlank();
    }

    /**
     * Every Libgcrypt assessment uses severity "HIGH", HIGH confidence, parameter-level evidence
     * and language "c/cpp"; only the CWE id and the rationale vary.
     */
    private static CweAssessment affectedAssessment(String cwe, String rationale) {
        return CweAssessment.affected(
                cwe,
                "HIGH",
                ConfidenceScore.HIGH,
                CweEvidenceLevel.D2_PARAMETER,
                rationale,
                "c/cpp",
                "Libgcrypt");
    }
}
