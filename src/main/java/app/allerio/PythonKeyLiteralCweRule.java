/*
 * Flags CWE-321 when a Python crypto call receives a key-named parameter whose resolved value is a
 * Python bytes literal. assess inspects a single finding. assessGroup rebuilds each Python finding
 * with the group's non-conflicting resolved evidence, reuses assess, and returns the first hit
 * tagged with the group ID.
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

public final class PythonKeyLiteralCweRule implements CweRule, GroupCweRule {

    /**
     * The whole value must match: a b, br or rb prefix in any case, followed by a single- or
     * double-quoted body that may contain backslash escapes. The s flag lets the body span lines.
     * For example, b'\x00\x01' matches, but 'abc' without a prefix does not.
     */
    private static final Pattern bytesLiteral = Pattern.compile(
            "(?is)(?:b|br|rb)(?:\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*')"
    );

    /**
     * Compared against the lower-cased parameter name, so "secretKey" and "SECRET_KEY" match while
     * "secret-key" does not.
     */
    private static final Set<String> keyParameterNames = Set.of(
            "key", "secretkey", "secret_key", "privatekey", "private_key",
            "mackey", "mac_key", "hmackey", "hmac_key"
    );

    @Override
    public final List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata) {
        if (finding.functionMetadata() == null
                || !"python".equalsIgnoreCase(finding.functionMetadata().language())) {
            return List.of();
        }

        // Returns on the first qualifying entry, so there is at most one assessment. Only the
        // evidence's resolution is checked, not its origin.
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            if (!keyParameterNames.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                continue;
            }
            ParameterEvidence evidence = entry.getValue();
            if (evidence.resolution() == ParameterResolution.RESOLVED
                    && bytesLiteral.matcher(evidence.value().trim()).matches()) {
                return List.of(CweAssessment.affected(
                        "CWE-321",
                        "HIGH",
                        ConfidenceScore.HIGH,
                        CweEvidenceLevel.D2_PARAMETER,
                        "Crypto key material is a resolved Python byte literal.",
                        "python",
                        finding.functionMetadata().library()
                ));
            }
        }
        return List.of();
    }

    @Override
    public final List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        for (CryptoFinding finding : group.findings()) {
            if (finding.functionMetadata() == null
                    || !"python".equalsIgnoreCase(finding.functionMetadata().language())) {
                continue;
            }

            // Conflicting names are removed ignoring case. Every Python finding is tested against
            // the same evidence, so which finding comes first decides only the library named in
            // the result.
            LinkedHashMap<String, ParameterEvidence> resolved =
                    new LinkedHashMap<>(group.groupEvidence().resolvedParameters());
            group.groupEvidence().conflicts().forEach(conflict ->
                    resolved.keySet().removeIf(name -> name.equalsIgnoreCase(conflict.parameterName()))
            );
            CryptoFinding enriched = finding.withParameterEvidenceAndRiskSignals(
                    resolved,
                    finding.riskSignals()
            );
            List<CweAssessment> assessments = assess(enriched, finding.algorithmMetadata());
            if (!assessments.isEmpty()) {
                return List.of(assessments.get(0).withGroupId(group.groupId()));
            }
        }
        return List.of();
    }
}
