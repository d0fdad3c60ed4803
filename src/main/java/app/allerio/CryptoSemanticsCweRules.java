/*
 * Maps one crypto finding, or a merged operation group, to CWE assessments from its risk signals,
 * algorithm metadata, signature hash parameter and protocol settings. Both entry points run the
 * same private checks in the same order against one shared working list. Every check adds through
 * addIfAbsent, so each CWE ID appears at most once and the first check to add it decides the
 * entry. Protocol settings are flattened into one upper-case string and matched by substring. The
 * result is returned as an unmodifiable copy made with List.copyOf.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CWE mappings driven by normalized crypto semantics and risk signals.
 */
public final class CryptoSemanticsCweRules
        implements CweRule, GroupCweRule {

    /**
     * Deprecated metadata, a weak algorithm name and a weak signature hash can all produce CWE-328
     * or CWE-327, each built with identical arguments. The order of these calls therefore changes
     * which call adds the entry, but not what the entry contains.
     */
    @Override
    public final List<CweAssessment> assess(CryptoFinding finding,
                                            AlgorithmMetadata metadata) {
        List<CweAssessment> assessments = new ArrayList<>();
        addRiskSignalCwe(finding.riskSignals(), assessments);
        addDeprecatedCwe(finding.operation(), metadata, assessments);
        addAlgorithmCwe(finding.operation(), metadata, assessments);
        addSignatureHashCwe(
                finding.operation(),
                finding.parameterEvidence(),
                assessments
        );
        addProtocolCwe(
                finding.cryptoConstruct(),
                finding.riskSignals(),
                finding.parameters(),
                assessments
        );
        return List.copyOf(assessments);
    }

    /**
     * Works like assess, but gathers its inputs from the group. Risk signals come from both the
     * group assessment and the group itself, and algorithm metadata comes from the group
     * assessment. Protocol parameters are the traced values overlaid with resolved evidence.
     */
    @Override
    public final List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        List<CweAssessment> assessments = new ArrayList<>();
        addRiskSignalCwe(group.groupAssessment().riskSignals(), assessments);
        // Copies the group's own signals into a List for the helper; a signal present in both
        // sources still yields a single entry through addIfAbsent.
        addRiskSignalCwe(List.copyOf(group.riskSignals()), assessments);
        addDeprecatedCwe(
                group.operation(),
                group.groupAssessment().algorithmMetadata(),
                assessments
        );
        addAlgorithmCwe(
                group.operation(),
                group.groupAssessment().algorithmMetadata(),
                assessments
        );
        // When any group conflict names the hash parameter, ignoring case, the signature hash
        // check is skipped, so a disputed hash value raises no CWE-328 here.
        if (group.groupEvidence().conflicts().stream()
                .noneMatch(conflict -> "hash".equalsIgnoreCase(
                        conflict.parameterName()))) {
            addSignatureHashCwe(
                    group.operation(),
                    group.groupEvidence().resolvedParameters(),
                    assessments
            );
        }
        CryptoConstruct construct = group.cryptoConstruct();
        List<RiskSignal> riskSignals = List.copyOf(group.riskSignals());
        // Traced parameters come first, then each resolved evidence value overwrites the entry
        // with the same key, whatever its resolution. LinkedHashMap keeps a key's first position,
        // so the flattening order follows the traced map. Example: traced {protocol=TLSv1.2} plus
        // resolved protocol=TLSv1 gives {protocol=TLSv1}.
        Map<String, String> parameters = new LinkedHashMap<>(
                group.tracedParameters());
        for (Map.Entry<String, ParameterEvidence> entry :
                group.groupEvidence().resolvedParameters().entrySet()) {
            parameters.put(entry.getKey(), entry.getValue().value());
        }
        addProtocolCwe(
                construct,
                riskSignals,
                parameters,
                assessments
        );
        return List.copyOf(assessments);
    }

    /**
     * A weak key size and a short authentication tag share a single CWE-326 entry. A low iteration
     * count gives CWE-916. Weak randomness gives CWE-338 at dataflow evidence level, unlike the
     * parameter level used by the other two. Signals not listed here add nothing.
     */
    private static void addRiskSignalCwe(
            List<RiskSignal> riskSignals,
            List<CweAssessment> assessments) {
        if (riskSignals.contains(RiskSignal.WEAK_KEY_SIZE)
                || riskSignals.contains(RiskSignal.SHORT_AUTHENTICATION_TAG)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-326",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
        if (riskSignals.contains(RiskSignal.LOW_ITERATION_COUNT)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-916",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
        if (riskSignals.contains(RiskSignal.WEAK_RANDOMNESS)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-338",
                            "HIGH",
                            CweEvidenceLevel.D3_DATAFLOW
                    )
            );
        }
    }

    /**
     * The normalized name is checked against fixed weak lists. The digest list is consulted only
     * for hashing operations or hash-like categories, and a digest hit returns before the cipher
     * list is tried. Example: "SHA-1" under HASHING becomes "SHA1" and yields CWE-328, while
     * "AES/CBC/PKCS5Padding" becomes "AESCBCPKCS5PADDING" and matches neither list.
     */
    private static void addAlgorithmCwe(
            CryptoOperation operation,
            AlgorithmMetadata metadata,
            List<CweAssessment> assessments) {
        // Without metadata there is no name to judge, so nothing is added.
        if (metadata == null) {
            return;
        }
        String algorithm = normalizeAlgorithmName(metadata.name());
        boolean hash = operation == CryptoOperation.HASHING
                || isHashCategory(metadata);
        if (hash && isWeakDigestName(algorithm)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-328",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
            return;
        }
        if (isWeakCipherName(algorithm)) {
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
     * Looks only at the deprecated flag, not the name. A deprecated hash-like algorithm gives
     * CWE-328 and any other deprecated algorithm gives CWE-327. Null or non-deprecated metadata
     * adds nothing.
     */
    private static void addDeprecatedCwe(
            CryptoOperation operation,
            AlgorithmMetadata metadata,
            List<CweAssessment> assessments) {
        if (metadata == null || !metadata.deprecated()) {
            return;
        }
        if (operation == CryptoOperation.HASHING
                || isHashCategory(metadata)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-328",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
            return;
        }
        addIfAbsent(
                assessments,
                cweAssessment(
                "CWE-327",
                        "HIGH",
                        CweEvidenceLevel.D2_PARAMETER
                )
        );
    }

    /**
     * The test is a case-insensitive substring match, so categories such as "message_digest" or
     * "Hash Function" both count as hashes.
     */
    private static boolean isHashCategory(AlgorithmMetadata metadata) {
        String category = metadata.category().toUpperCase(Locale.ROOT);
        return category.contains("HASH") || category.contains("DIGEST");
    }

    /**
     * Upper-cases the name and strips hyphens, underscores and slashes so spelling variants
     * compare equal: "sha-1", "SHA_1" and "Sha1" all become "SHA1".
     */
    private static String normalizeAlgorithmName(String name) {
        return name.toUpperCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace("/", "");
    }

    /**
     * Expects a name already passed through normalizeAlgorithmName. Only exact matches count, so
     * longer names that merely contain one of these strings are not matched.
     */
    private static boolean isWeakDigestName(String algorithm) {
        return "MD2".equals(algorithm)
                || "MD4".equals(algorithm)
                || "MD5".equals(algorithm)
                || "SHA1".equals(algorithm);
    }

    /**
     * Runs only for digital signatures. It flags CWE-328 when the "hash" entry is resolved and its
     * normalized value is a weak digest; for example, a resolved "SHA-1" becomes "SHA1". An
     * absent, unresolved or strong hash adds nothing.
     */
    private static void addSignatureHashCwe(
            CryptoOperation operation,
            Map<String, ParameterEvidence> parameters,
            List<CweAssessment> assessments) {
        if (operation != CryptoOperation.DIGITAL_SIGNATURES) {
            return;
        }
        ParameterEvidence hash = parameters.get("hash");
        if (hash != null
                && hash.resolution() == ParameterResolution.RESOLVED
                && isWeakDigestName(normalizeAlgorithmName(hash.value()))) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-328",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
    }

    /**
     * Uses exact matching on the normalized name, in the same way as isWeakDigestName.
     */
    private static boolean isWeakCipherName(String algorithm) {
        return "DES".equals(algorithm)
                || "RC2".equals(algorithm)
                || "RC4".equals(algorithm)
                || "ARC4".equals(algorithm);
    }

    /**
     * Runs only for protocol, certificate or PKI constructs, or when a protocol exposure signal is
     * present. It flattens the parameters once and applies three independent substring checks, so
     * one configuration can yield CWE-319, CWE-757 and CWE-295 together.
     */
    private static void addProtocolCwe(
            CryptoConstruct construct,
            List<RiskSignal> riskSignals,
            Map<String, String> parameters,
            List<CweAssessment> assessments) {
        if (!isProtocolConstruct(construct, riskSignals)) {
            return;
        }

        String flattened = flattenParameters(parameters);
        if (isInsecureScheme(flattened)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-319",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
        if (isWeakTlsConfig(flattened)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-757",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
        if (isDisabledCertCheck(flattened)) {
            addIfAbsent(
                    assessments,
                    cweAssessment(
                    "CWE-295",
                            "HIGH",
                            CweEvidenceLevel.D2_PARAMETER
                    )
            );
        }
    }

    private static boolean isProtocolConstruct(
            CryptoConstruct construct,
            List<RiskSignal> riskSignals) {
        return construct == CryptoConstruct.PROTOCOL
                || construct == CryptoConstruct.CERTIFICATE
                || construct == CryptoConstruct.PKI
                || riskSignals.contains(RiskSignal.PROTOCOL_EXPOSURE);
    }

    // Builds an upper-case "NAME=value " string so settings can be matched by substring
    private static String flattenParameters(Map<String, String> parameters) {
        // Example: {checkHostname=false, protocol=http} becomes "CHECK_HOSTNAME=FALSE
        // PROTOCOL=HTTP ". Every pair ends with a space, which the checks below use to mark where
        // a value ends.
        StringBuilder flattened = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            flattened.append(normalizeParamName(entry.getKey()))
                    .append('=')
                    .append(entry.getValue())
                    .append(' ');
        }
        // Upper-casing the whole string also upper-cases the values, so the checks below ignore
        // the case of values too.
        return flattened.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * Splits camelCase at each lower-to-upper boundary and turns hyphens into underscores before
     * upper-casing. For example, "rejectUnauthorized" and "reject-unauthorized" both become
     * "REJECT_UNAUTHORIZED".
     */
    private static String normalizeParamName(String name) {
        return name.replaceAll("([a-z])([A-Z])", "$1_$2")
                .replace('-', '_')
                .toUpperCase(Locale.ROOT);
    }

    private static boolean isInsecureScheme(String flattenedParameters) {
        return flattenedParameters.contains("PROTOCOL=HTTP ")
                || flattenedParameters.contains("SCHEME=HTTP ")
                || flattenedParameters.contains("URL=HTTP://")
                || flattenedParameters.contains("PROTOCOL=WS ")
                || flattenedParameters.contains("SCHEME=WS ")
                || flattenedParameters.contains("URL=WS://");
    }

    /**
     * Searches the whole flattened string, names and values alike. "TLSV1 " with its space matches
     * a value that ends in plain TLSv1, so "TLSv1.2" and "TLSv1.3" are not flagged, while "TLSv1",
     * "TLSv1.0" and "TLSv1_1" are. The CIPHERS= patterns only see the start of the cipher value:
     * "ciphers=RC4-SHA" matches but "ciphers=AES:RC4" does not.
     */
    private static boolean isWeakTlsConfig(String flattenedParameters) {
        return flattenedParameters.contains("SSLV2")
                || flattenedParameters.contains("SSLV3")
                || flattenedParameters.contains("TLSV1 ")
                || flattenedParameters.contains("TLSV1.0")
                || flattenedParameters.contains("TLSV1_0")
                || flattenedParameters.contains("TLSV1.1")
                || flattenedParameters.contains("TLSV1_1")
                || flattenedParameters.contains("CIPHERS=NULL")
                || flattenedParameters.contains("CIPHERS=EXPORT")
                || flattenedParameters.contains("CIPHERS=ADH")
                || flattenedParameters.contains("CIPHERS=RC4")
                || flattenedParameters.contains("CIPHERS=DES")
                || flattenedParameters.contains("CIPHERS=MD5");
    }

    /**
     * Looks for explicit disabling values under normalized names. For example,
     * {verifyMode=CERT_NONE} flattens to "VERIFY_MODE=CERT_NONE " and {insecureSkipVerify=true}
     * flattens to "INSECURE_SKIP_VERIFY=TRUE ".
     */
    private static boolean isDisabledCertCheck(String flattenedParameters) {
        return flattenedParameters.contains("CHECK_HOSTNAME=FALSE")
                || flattenedParameters.contains("HOSTNAME_VERIFICATION=FALSE")
                || flattenedParameters.contains("VERIFY_MODE=CERT_NONE")
                || flattenedParameters.contains("VERIFY_MODE=CERT_OPTIONAL")
                || flattenedParameters.contains("REJECT_UNAUTHORIZED=FALSE")
                || flattenedParameters.contains("INSECURE_SKIP_VERIFY=TRUE")
                || flattenedParameters.contains("TRUST_ALL=TRUE")
                || flattenedParameters.contains("CERTIFICATE_VALIDATION=DISABLED");
    }

    /**
     * Builds an affected assessment with HIGH confidence and a fixed explanation. The two trailing
     * arguments are empty here, whereas the Python and Spring rules pass a language and a library
     * in those positions.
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
                "CWE is supported by normalized crypto semantics.",
                "",
                ""
        );
    }

    /**
     * Deduplicates by CWE ID only. A later candidate with the same ID but a different severity or
     * evidence level is dropped, so the earliest call decides.
     */
    private static void addIfAbsent(List<CweAssessment> assessments,
                                    CweAssessment assessment) {
        if (assessments.stream().noneMatch(existing ->
                existing.cweId().equals(assessment.cweId()))) {
            assessments.add(assessment);
        }
    }
}
