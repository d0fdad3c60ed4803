/*
 * Turns a primary crypto finding plus its related findings into one FIPS assessment context.
 * buildContext puts the primary first and orders the rest by line distance. It derives the FIPS
 * operation from the primary alone, then merges parameters from every group member with
 * first-writer-wins rules, so values from the primary and its nearest neighbours take precedence.
 * Language, algorithm family, variant, purpose and evidence level are then settled and packed into
 * the context, with value cleanup delegated to the normalizer.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.SupportedLanguage;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsEvidenceLevel;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentContext;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class FipsContextBuilder {
    private final CryptoValueNormalizer normalizer;
    private final FipsPurposeMapper purposeResolver = new FipsPurposeMapper();

    public FipsContextBuilder(CryptoValueNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    public FipsSourceAssessmentContext buildContext(
            CryptoFinding finding,
            List<CryptoFinding> groupedFindings
    ) {
        List<CryptoFinding> group = new ArrayList<>();
        group.add(finding);
        groupedFindings.stream()
                .filter(candidate -> candidate != finding)
                .sorted(Comparator.comparingInt((CryptoFinding candidate) ->
                        Math.abs(candidate.line() - finding.line())
                ).thenComparingInt(CryptoFinding::line))
                .forEach(group::add);
        // Operation comes only from the primary finding: an already known FIPS operation wins,
        // asymmetric key generation maps to KEY_GENERATE, and otherwise the first resolved,
        // non-blank value among opmode, mode, cipherMode and operation is inspected.
        FipsOperation operation;
        if (finding.fipsOperation() != FipsOperation.UNKNOWN) {
            operation = finding.fipsOperation();
        } else if (finding.operation() == CryptoOperation.ASYMMETRIC_KEYGEN) {
            operation = FipsOperation.KEY_GENERATE;
        } else {
            String mode = "";
            for (String key : new String[]{"opmode", "mode", "cipherMode", "operation"}) {
                ParameterEvidence parameterEvidence = finding.parameterEvidence().get(key);
                if (parameterEvidence != null &&
                        parameterEvidence.resolution() == ParameterResolution.RESOLVED &&
                        !parameterEvidence.value().isBlank()) {
                    mode = parameterEvidence.value().trim();
                    break;
                }
            }
            // DECRYPT is tested before ENCRYPT, so a normalized token containing both becomes
            // DECRYPT; a blank or unmatched token leaves the operation UNKNOWN, which later also
            // forces an UNKNOWN purpose unless the finding carries its own.
            String normalized = normalizer.normalizeToken(mode);
            if (normalized.contains("DECRYPT")) {
                operation = FipsOperation.DECRYPT;
            } else if (normalized.contains("ENCRYPT")) {
                operation = FipsOperation.ENCRYPT;
            } else {
                operation = FipsOperation.UNKNOWN;
            }
        }
        // Insertion-ordered and filled with putIfAbsent, so the first group member to supply a key
        // keeps it; within one member, raw resolved parameters go in before the derived keyLength,
        // mode, hash, curve, scheme and provider entries, so a raw parameter already stored under
        // one of those names is kept over the derived value.
        Map<String, String> parameters = new LinkedHashMap<>();
        for (CryptoFinding candidate : group) {
            for (Map.Entry<String, ParameterEvidence> entry : candidate.parameterEvidence().entrySet()) {
                ParameterEvidence evidence = entry.getValue();
                // The library parameter is never copied into the context, and only RESOLVED,
                // non-blank values count.
                if (!"library".equals(entry.getKey()) &&
                        evidence.resolution() == ParameterResolution.RESOLVED &&
                        !evidence.value().isBlank()) {
                    parameters.putIfAbsent(entry.getKey(), evidence.value().trim());
                }
            }
            String keyLength = normalizer.firstResolvedValue(
                    candidate,
                    "keysize",
                    "keySize",
                    "keyLength",
                    "publicKeySize",
                    "privateKeySize"
            );
            // Only all-digit strings become a key length: "2048" is parsed and stored as "2048",
            // while "2048L" stores nothing; a digit string beyond int range makes parseInt throw.
            putParameter(parameters, "keyLength",
                    !keyLength.isBlank() && keyLength.matches("[0-9]+")
                            ? Integer.valueOf(Integer.parseInt(keyLength))
                            : null);
            String algorithm = normalizer.firstResolvedValue(
                    candidate,
                    "algorithm",
                    "cipher",
                    "transformation"
            );
            // Prefers the second segment of a slash-separated algorithm, such as GCM in
            // AES/GCM/NoPadding, when the normalizer accepts it as a block cipher mode; otherwise
            // tries cipherMode, blockMode and mode, and stores nothing if neither source gives an
            // accepted mode.
            String mode = algorithm.contains("/") && algorithm.split("/").length > 1 &&
                    normalizer.isBlockCipherMode(algorithm.split("/")[1])
                    ? normalizer.trimUpper(algorithm.split("/")[1])
                    : normalizer.isBlockCipherMode(normalizer.firstResolvedValue(
                            candidate,
                            "cipherMode",
                            "blockMode",
                            "mode"
                    ))
                            ? normalizer.trimUpper(normalizer.firstResolvedValue(
                                    candidate,
                                    "cipherMode",
                                    "blockMode",
                                    "mode"
                            ))
                            : "";
            putParameter(parameters, "mode", mode);
            String hash = normalizer.firstResolvedValue(
                    candidate,
                    "hash",
                    "hashAlgorithm",
                    "digest",
                    "digestAlgorithm"
            );
            // Explicit hash parameters are canonicalized with the flag true; without one, the hash
            // is taken from the algorithm-style parameters with the flag false.
            putParameter(parameters, "hash",
                    !hash.isBlank()
                            ? normalizer.canonicalHash(hash, true)
                            : normalizer.canonicalHash(normalizer.firstResolvedValue(
                                    candidate,
                                    "algorithm",
                                    "signatureAlgorithm",
                                    "transformation"
                            ), false));
            putParameter(parameters, "curve", normalizer.firstResolvedValue(
                    candidate,
                    "curve",
                    "curveName",
                    "ecCurve"
            ));
            String scheme = normalizer.firstResolvedValue(
                    candidate,
                    "scheme",
                    "padding",
                    "paddingScheme",
                    "signatureScheme"
            );
            // Without an explicit scheme, a value with at least three slash segments contributes
            // its third, such as OAEPPadding from RSA/ECB/OAEPPadding; shorter values are passed
            // to canonicalPadding whole.
            if (scheme.isBlank()) {
                String schemeAlgorithm = normalizer.firstResolvedValue(
                        candidate,
                        "algorithm",
                        "signatureAlgorithm",
                        "transformation",
                        "cipher"
                );
                scheme = schemeAlgorithm.contains("/") && schemeAlgorithm.split("/").length > 2
                        ? normalizer.canonicalPadding(schemeAlgorithm.split("/")[2])
                        : normalizer.canonicalPadding(schemeAlgorithm);
            } else {
                scheme = normalizer.canonicalPadding(scheme);
            }
            putParameter(parameters, "scheme", scheme);
            String provider = normalizer.firstResolvedValue(
                    candidate,
                    "provider"
            );
            // Falls back to the finding's own provider when no resolved provider parameter exists.
            putParameter(parameters, "provider",
                    !provider.isBlank() ? provider : candidate.provider());
        }
        // Language comes from the primary file's name first; otherwise from function metadata,
        // preferring the first listed supported language, then the lowercased raw language with
        // nodejs, c# and c++ mapped to javascript, csharp and cpp, and unknown when metadata is
        // missing or the result is blank.
        String language = SupportedLanguage.fromFileName(finding.file())
                .map(SupportedLanguage::id)
                .orElseGet(() -> {
                    if (finding.functionMetadata() == null) {
                        return "unknown";
                    }
                    if (!finding.functionMetadata().supportedLanguages().isEmpty()) {
                        return finding.functionMetadata().supportedLanguages().get(0);
                    }
                    String rawLanguage = finding.functionMetadata().language();
                    String normalizedLanguage = rawLanguage == null
                            ? ""
                            : rawLanguage.toLowerCase(Locale.ROOT);
                    return switch (normalizedLanguage) {
                        case "nodejs" -> "javascript";
                        case "c#" -> "csharp";
                        case "c++" -> "cpp";
                        default -> normalizedLanguage.isBlank() ? "unknown" : normalizedLanguage;
                    };
                });
        // Algorithm family is the first non-blank value across the ordered group, so the primary
        // wins when it has one; variant reads the merged variant parameter, then algorithmVariant.
        return new FipsSourceAssessmentContext(
                language,
                firstNonBlank(group, normalizer::algorithmFamily),
                firstNonBlankOf(
                        parameters.get("variant"),
                        parameters.get("algorithmVariant")
                ),
                operation,
                finding.fipsPurpose() != FipsPurpose.UNKNOWN
                        ? finding.fipsPurpose()
                        : (operation == FipsOperation.UNKNOWN
                                ? FipsPurpose.UNKNOWN
                                : purposeResolver.purposeOf(operation)),
                evidenceLevelFor(group, operation),
                parameters
        );
    }

    /**
     * RESOLVED_PARAMETER needs a known operation and at least one RESOLVED, non-library entry in
     * any member's parameterResolutions map; everything else, including a known operation where
     * only library is resolved, gives ALGORITHM_AND_OPERATION.
     */
    private static FipsEvidenceLevel evidenceLevelFor(
            List<CryptoFinding> group,
            FipsOperation operation
    ) {
        if (operation != FipsOperation.UNKNOWN) {
            for (CryptoFinding finding : group) {
                for (Map.Entry<String, ParameterResolution> entry : finding.parameterResolutions().entrySet()) {
                    if (!"library".equals(entry.getKey()) && entry.getValue() == ParameterResolution.RESOLVED) {
                        return FipsEvidenceLevel.RESOLVED_PARAMETER;
                    }
                }
            }
        }
        return FipsEvidenceLevel.ALGORITHM_AND_OPERATION;
    }

    /**
     * Returns the first non-blank mapped value, trimmed, or an empty string when none exists; null
     * results are skipped.
     */
    private static String firstNonBlank(
            List<CryptoFinding> group,
            Function<CryptoFinding, String> mapper
    ) {
        for (CryptoFinding finding : group) {
            String value = mapper.apply(finding);
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Null or blank values, including a null key length, are dropped; others are stored as their
     * toString form only if the key is still free.
     */
    private static void putParameter(
            Map<String, String> parameters,
            String key,
            Object value
    ) {
        if (value != null && !value.toString().isBlank()) {
            parameters.putIfAbsent(key, value.toString());
        }
    }

    private static String firstNonBlankOf(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
