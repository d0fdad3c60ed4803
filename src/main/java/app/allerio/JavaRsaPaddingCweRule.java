/*
 * Flags CWE-780 when Java RSA encryption uses PKCS#1 padding, no padding, or a bare "RSA"
 * transformation, with OAEP anywhere suppressing the flag. The single-finding check reads the
 * finding's own parameters. The group check merges parameters from all findings, traced values and
 * resolved evidence first. It then also lets the ParameterCweRules gate assess the group, passing
 * whether a retained-context encrypt mode is followed by streaming Cipher calls.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class JavaRsaPaddingCweRule implements CweRule, GroupCweRule {

    /**
     * Used only by assessGroup, which passes it the streaming-encryption flag computed there.
     */
    private final ParameterCweRules modeGate = new ParameterCweRules();

    @Override
    public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata algorithm) {
        CryptoFunctionMetadata metadata = finding.functionMetadata();
        // && binds tighter than ||, so a file ending in ".java" counts as Java even when the
        // metadata names another language.
        boolean java = metadata != null && "java".equalsIgnoreCase(metadata.language())
                || finding.file().toLowerCase(Locale.ROOT).endsWith(".java");
        if (!java) {
            return List.of();
        }
        boolean unsafePadding = false;
        // Only asymmetric encryption is checked. Other operations never produce CWE-780 here.
        if (finding.operation() == CryptoOperation.ASYMMETRIC_ENCRYPTION) {
            String algorithmParam = upperParameter(finding.parameters(), "algorithm");
            if (algorithmParam.isBlank()) {
                algorithmParam = upperParameter(finding.parameters(), "transformation");
            }
            if (algorithmParam.isBlank() && algorithm != null) {
                algorithmParam = algorithm.name();
            }
            // Upper-cased again because algorithm.name() is not upper-cased by upperParameter.
            if (algorithmParam.toUpperCase(Locale.ROOT).contains("RSA")) {
                String padding = upperParameter(finding.parameters(), "padding");
                String transformation = upperParameter(finding.parameters(), "transformation");
                if (!padding.contains("OAEP") && !transformation.contains("OAEP")) {
                    // Example: "RSA/ECB/PKCS1Padding" becomes "RSA/ECB/PKCS1PADDING" and is
                    // flagged by isPkcs1Padding. "RSA" alone is flagged by isRsaTransformation,
                    // and so is "RSA/ECB/NoPadding" through its "/NOPADDING" suffix.
                    unsafePadding = isPkcs1Padding(padding)
                            || isPkcs1Padding(transformation)
                            || isRsaTransformation(transformation);
                }
            }
        }
        if (unsafePadding) {
            return List.of(nonOaepAssessment());
        }
        return List.of();
    }

    @Override
    public List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        // Unlike assess, the group check decides Java-ness only from the file extension.
        boolean java = group.file().toLowerCase(Locale.ROOT).endsWith(".java");
        if (!java) {
            return List.of();
        }
        List<CweAssessment> results = new ArrayList<>();
        boolean unsafePadding = false;
        if (group.operation() == CryptoOperation.ASYMMETRIC_ENCRYPTION) {
            // Later puts override earlier ones: finding parameters in group order, then traced
            // parameters, then resolved evidence values, which take the highest precedence.
            Map<String, String> parameters = new LinkedHashMap<>();
            for (CryptoFinding finding : group.findings()) {
                parameters.putAll(finding.parameters());
            }
            parameters.putAll(group.tracedParameters());
            group.groupEvidence().resolvedParameters().forEach((name, evidence) -> parameters.put(name, evidence.value()));
            String algorithmParam = upperParameter(parameters, "algorithm");
            if (algorithmParam.isBlank()) {
                algorithmParam = upperParameter(parameters, "transformation");
            }
            if (algorithmParam.isBlank() && group.groupAssessment().algorithmMetadata() != null) {
                algorithmParam = group.groupAssessment().algorithmMetadata().name().toUpperCase(Locale.ROOT);
            }
            if (algorithmParam.contains("RSA")) {
                String padding = upperParameter(parameters, "padding");
                String transformation = upperParameter(parameters, "transformation");
                if (!padding.contains("OAEP") && !transformation.contains("OAEP")) {
                    unsafePadding = isPkcs1Padding(padding)
                            || isPkcs1Padding(transformation)
                            || isRsaTransformation(transformation);
                }
            }
        }
        if (unsafePadding) {
            results.add(nonOaepAssessment().withGroupId(group.groupId()));
        }
        // The lookup is exact-case, so evidence stored under another casing of "opmode" is not
        // seen.
        ParameterEvidence mode = group.groupEvidence().resolvedParameters().get("opmode");
        // The mode counts only if it was resolved from retained context and no group conflict
        // names it.
        boolean resolvedContextMode = mode != null
                && mode.resolution() == ParameterResolution.RESOLVED
                && mode.evidenceSource() == ParameterEvidenceSource.RETAINED_CONTEXT
                && group.groupEvidence().conflicts().stream()
                .noneMatch(conflict -> "opmode".equalsIgnoreCase(conflict.parameterName()));
        // Compared as exact strings, so spellings such as "ENCRYPT_MODE" without the class prefix
        // do not count.
        boolean encryption = resolvedContextMode
                && Set.of("1", "Cipher.ENCRYPT_MODE", "javax.crypto.Cipher.ENCRYPT_MODE").contains(mode.value());
        // Requires at least one finding with a non-blank context scope whose catalog API key is
        // Cipher.update or Cipher.doFinal.
        boolean streamingUsage = encryption && group.findings().stream().anyMatch(finding ->
                !finding.catalogEvidence().contextScope().isBlank()
                        && Set.of("java:jca:javax.crypto.Cipher.update", "java:jca:javax.crypto.Cipher.doFinal")
                        .contains(finding.catalogEvidence().catalogApiKey()));
        // Gate assessments are stamped with the group id and appended after any CWE-780 result.
        modeGate.assessGroupEvidence(group, resolvedContextMode && streamingUsage).stream()
                .map(assessment -> assessment.withGroupId(group.groupId()))
                .forEach(results::add);
        return List.copyOf(results);
    }

    private static CweAssessment nonOaepAssessment() {
        return CweAssessment.affected(
                "CWE-780",
                "HIGH",
                ConfidenceScore.HIGH,
                CweEvidenceLevel.D2_PARAMETER,
                "Java RSA encryption or key transport uses non-OAEP padding.",
                "java",
                "JCA/JCE");
    }

    /**
     * The key lookup is exact-case, and a missing value becomes "" so that contains and endsWith
     * checks never see null.
     */
    private static String upperParameter(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        return value == null ? "" : value.toUpperCase(Locale.ROOT);
    }

    private static boolean isPkcs1Padding(String padding) {
        return padding.contains("PKCS1") || padding.contains("PKCS#1");
    }

    private static boolean isRsaTransformation(String transformation) {
        return "RSA".equals(transformation) || transformation.endsWith("/NOPADDING");
    }
}
