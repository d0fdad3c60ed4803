/*
 * Handles Go AES and AEAD findings. Key and nonce parameters written as byte slice literals are
 * relabelled as literal-origin evidence. A GCM constructor finding is linked to an aes.NewCipher
 * source so that the cipher's algorithm and key can be carried over. Findings are recognised by
 * their catalog API key, and classification is left to the interface default, so this rule never
 * contributes an operation.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class GoCipherContextRule implements GroupingRule {

    /**
     * Seal and Open are the finding kinds whose nonce parameter is checked in refineContributions.
     */
    private static final Set<String> AEAD_API_KEYS = Set.of(
            "go:crypto:crypto.cipher.AEAD.Seal",
            "go:crypto:crypto.cipher.AEAD.Open"
    );

    /**
     * Matches a decimal Go byte slice literal holding at least one value from 0 to 255, separated
     * by commas or whitespace, with an optional trailing comma. "[]byte{1, 2, 255,}" and "[]byte{1
     * 2}" match, while "[]byte{}", "[]byte{256}" and hex elements such as 0x01 do not.
     */
    private static final Pattern BYTE_ARRAY_LITERAL_PATTERN =
            Pattern.compile(
                    "\\[\\]byte\\s*\\{\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])"
                            + "(?:(?:\\s*,\\s*|\\s+)(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5]))*"
                            + "\\s*,?\\s*\\}"
            );

    @Override
    public String name() {
        return "go-context-relationships";
    }

    @Override
    public boolean appliesTo(CryptoOperationGroup group) {
        // A group qualifies if any finding is NewCipher, Seal or Open; refineContributions repeats
        // this check per contribution.
        return group.findings().stream()
                .anyMatch(finding -> {
                    String apiKey =
                            finding.catalogEvidence().catalogApiKey();

                    return "go:crypto:crypto.aes.NewCipher"
                            .equals(apiKey)
                            || AEAD_API_KEYS.contains(apiKey);
                });
    }

    @Override
    public List<GroupParameterContribution> refineContributions(
            CryptoOperationGroup group,
            List<GroupParameterContribution> contributions
    ) {

        List<GroupParameterContribution> refined =
                new ArrayList<>();

        for (
                GroupParameterContribution contribution :
                contributions
        ) {
            ParameterEvidence evidence =
                    contribution.evidence();

            String apiKey =
                    contribution.finding()
                            .catalogEvidence()
                            .catalogApiKey();

            // Names are compared case-sensitively, so only "key" on NewCipher and "nonce" on Seal
            // or Open are considered.
            boolean targetParameter =
                    ("key".equals(contribution.parameterName())
                            && "go:crypto:crypto.aes.NewCipher"
                            .equals(apiKey))
                            ||
                            ("nonce".equals(contribution.parameterName())
                                    && AEAD_API_KEYS.contains(apiKey));

            // The literal check runs on the trimmed value and only for RESOLVED evidence; in all
            // other cases the evidence is carried over unchanged.
            if (
                    targetParameter
                            && evidence.resolution()
                            == ParameterResolution.RESOLVED
                            && BYTE_ARRAY_LITERAL_PATTERN
                            .matcher(evidence.value().trim())
                            .matches()
            ) {
                // Only the origin changes to LITERAL; expression, value, resolution, confidence,
                // source, flow path and policy assessments are kept.
                evidence =
                        new ParameterEvidence(
                                evidence.detectedExpression(),
                                evidence.value(),
                                evidence.resolution(),
                                evidence.confidence(),
                                ParameterOrigin.LITERAL,
                                evidence.evidenceSource(),
                                evidence.flowPath(),
                                evidence.policyAssessments()
                        );
            }

            // Every contribution is rebuilt as a new object in input order, with the possibly
            // updated evidence and the original comparison value.
            refined.add(
                    new GroupParameterContribution(
                            contribution.finding(),
                            contribution.parameterName(),
                            evidence,
                            contribution.comparisonValue()
                    )
            );
        }

        // Unlike AlgorithmAliasRule, the returned list is a plain mutable ArrayList.
        return refined;
    }

    @Override
    public Optional<ContextRelationshipEvidence>
    matchContextRelation(
            CryptoFinding targetFinding,
            CryptoFinding sourceFinding,
            AlleRioContextRelation relation
    ) {

        // Only a relation in the cipher slot whose source owner is an aes.NewCipher finding
        // qualifies; a missing owner yields no evidence.
        if (
                sourceFinding == null
                        || !"cipher".equals(relation.slot())
                        || !"go:crypto:crypto.aes.NewCipher"
                        .equals(
                                sourceFinding
                                        .catalogEvidence()
                                        .catalogApiKey()
                        )
        ) {
            return Optional.empty();
        }

        String targetApiKey =
                targetFinding.catalogEvidence()
                        .catalogApiKey();

        Set<String> supportedTargets = Set.of(
                "go:crypto:crypto.cipher.NewGCM",
                "go:crypto:crypto.cipher.NewGCMWithNonceSize",
                "go:crypto:crypto.cipher.NewGCMWithTagSize",
                "go:crypto:crypto.cipher.NewGCMWithRandomNonce"
        );

        // The target is checked by its catalog API key against the four GCM constructors.
        if (!supportedTargets.contains(targetApiKey)) {
            return Optional.empty();
        }

        // RetainedContextResolver reads each entry as source name to target name, so the cipher's
        // algorithm and key keep their names on the GCM finding.
        return Optional.of(
                ContextRelationshipEvidence.parameters(
                        Map.of(
                                "algorithm",
                                "algorithm",
                                "key",
                                "key"
                        )
                )
        );
    }
}
