/*
 * Flags CWE-321 when key material in a C# finding is a resolved byte-array literal written in
 * source. Per finding, it scans parameters whose lower-cased name is a known key name and reports
 * the first literal it finds. Per group, it rebuilds each C# finding's parameters from the group's
 * resolved parameters, minus any that conflict, and returns the first hit tagged with the group
 * id.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class CsharpKeyLiteralCweRule implements CweRule, GroupCweRule {

    /**
     * Matches "new byte[]" followed by either a brace list of comma-separated decimal values from
     * 0 to 255, with an optional trailing comma, or a double-brace list separated by whitespace.
     * For example, "new byte[] { 1, 2, 255 }" matches, but "new byte[] { 256 }" or hex values do
     * not.
     */
    private static final Pattern byteArrayLiteralPattern = Pattern.compile("""
            new\\s+byte\\s*\\[\\s*\\]\\s*(?:\\{\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(?:\\s*,\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5]))*\\s*,?\\s*\\}|\\{\\{\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(?:\\s+(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5]))*\\s*\\}\\})""");
    /**
     * Compared against lower-cased parameter names, so "SecretKey" and "secretKey" both match
     * "secretkey".
     */
    private static final Set<String> keyParameterNames = Set.of(
            "key", "secretkey", "secret_key", "privatekey", "private_key", "mackey", "mac_key",
            "hmackey", "hmac_key");

    @Override
    public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata algorithm) {
        if (!isCsharp(finding)) {
            return List.of();
        }
        // Returns on the first key parameter that qualifies, so at most one assessment is produced
        // per finding.
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            if (!keyParameterNames.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                continue;
            }
            ParameterEvidence evidence = entry.getValue();
            boolean resolved = evidence.resolution() == ParameterResolution.RESOLVED;
            // matches() requires the whole trimmed value to be the literal, so an expression that
            // merely contains one is not flagged.
            boolean byteArrayLiteral = resolved && byteArrayLiteralPattern.matcher(evidence.value().trim()).matches();
            if (resolved && byteArrayLiteral) {
                return List.of(CweAssessment.affected(
                        "CWE-321",
                        "HIGH",
                        ConfidenceScore.HIGH,
                        CweEvidenceLevel.D2_PARAMETER,
                        "Crypto key material is a resolved C# byte-array literal.",
                        "csharp",
                        finding.functionMetadata().library()));
            }
        }
        return List.of();
    }

    @Override
    public List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        // A copy is taken so that removing conflicting names does not alter the group's own
        // evidence. Names are matched case-insensitively.
        LinkedHashMap<String, ParameterEvidence> parameters = new LinkedHashMap<>(group.groupEvidence().resolvedParameters());
        // Parameters with conflicting values across the group are not trusted
        group.groupEvidence().conflicts().forEach(conflict ->
                parameters.keySet().removeIf(name -> name.equalsIgnoreCase(conflict.parameterName())));
        for (CryptoFinding finding : group.findings()) {
            if (!isCsharp(finding)) {
                continue;
            }
            // The group's parameters replace the finding's own evidence for this check. The first
            // C# finding that yields an assessment decides the result.
            CryptoFinding context = finding.withParameterEvidenceAndRiskSignals(parameters, finding.riskSignals());
            List<CweAssessment> assessments = assess(context, finding.algorithmMetadata());
            if (!assessments.isEmpty()) {
                return List.of(assessments.get(0).withGroupId(group.groupId()));
            }
        }
        return List.of();
    }

    /**
     * A finding without function metadata is never treated as C#.
     */
    private static boolean isCsharp(CryptoFinding finding) {
        return finding.functionMetadata() != null
                && "csharp".equalsIgnoreCase(finding.functionMetadata().language());
    }
}
