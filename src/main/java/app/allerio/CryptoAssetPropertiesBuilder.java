/*
 * Turns one crypto finding, or a group of findings, into an ordered property map that describes a
 * cryptographic asset: its type, algorithm, primitive, family, parameter set, mode, padding,
 * functions, security levels and quantum-risk labels. Both public builders gather parameters,
 * algorithm metadata, quantum risk and a list of crypto functions, then pass them to one shared
 * assembler. The assembler fills the keys in a fixed order, so later steps can read earlier
 * results, such as the primitive that decides whether mode and padding are expected. Values come
 * from case-insensitive key lookup in the parameter map and from token matching against the
 * algorithm display name. Two public static helpers let callers copy or print values using the
 * same test for whether a value is present.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CryptoAssetPropertiesBuilder {

    /**
     * Must match the whole first segment of a name and captures its 2 to 4 digit size. For
     * example, "SHA3-512" matches "SHA3", then "-", then "512", and yields "512", while a bare
     * "RSA" has no digits and fails.
     */
    private static final Pattern SIZE_SUFFIX_PATTERN = Pattern.compile("(?i)(?:AES|SHA3?|SHAKE|RSA|ML-KEM|ML-DSA)[-/ ]?(\\d{2,4})");

    private final AlgorithmFamilyResolver primitiveClassifier = new AlgorithmFamilyResolver();
    private final QuantumRiskLabels quantumRiskClassifier = new QuantumRiskLabels();

    public Map<String, Object> buildFromFinding(CryptoFinding finding) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            ParameterEvidence value = entry.getValue();
            // Keeps only parameters resolved from the scanned code itself: rule-metadata values,
            // unresolved values and blank values are all dropped, so none of them can become the
            // displayed algorithm or a parameter set.
            if (value.origin() == ParameterOrigin.RULE_METADATA || value.resolution() != ParameterResolution.RESOLVED
                    || value.value() == null || value.value().isBlank()) {
                continue;
            }
            parameters.put(entry.getKey(), value.value());
        }
        AlgorithmMetadata metadata = finding.algorithmMetadata();
        CryptoConstruct cryptoConstruct = finding.cryptoConstruct();
        CryptoOperation operation = finding.operation();
        QuantumRisk quantumRisk = finding.quantumRisk();
        // Crypto functions come from the first source that yields any: the finding's own FIPS
        // operation, then the operation text matched by the FIPS source assessment, then defaults
        // derived from the canonical operation.
        List<String> cryptoFunctions = fipsOperationFunctions(finding.fipsOperation());
        if (cryptoFunctions.isEmpty() && finding.fipsSourceAssessment() != null && !finding.fipsSourceAssessment().matchedOperation().isBlank()) {
            cryptoFunctions = fipsOperationFunctions(FipsOperation.fromText(finding.fipsSourceAssessment().matchedOperation()));
        }
        if (cryptoFunctions.isEmpty()) {
            cryptoFunctions = defaultCryptoFunctions(CryptoOperation.canonical(finding.operation()));
        }
        return buildProperties(cryptoConstruct, operation, quantumRisk, metadata, parameters, cryptoFunctions);
    }

    public Map<String, Object> buildFromGroup(CryptoOperationGroup group) {
        // Prefers the group assessment's metadata. When the assessment is EMPTY or has no
        // metadata, it takes the first non-null metadata among the member findings, or null if
        // there is none.
        AlgorithmMetadata metadata = CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment()) || group.groupAssessment().algorithmMetadata() == null
                ? group.findings().stream().map(CryptoFinding::algorithmMetadata).filter(Objects::nonNull).findFirst().orElse(null)
                : group.groupAssessment().algorithmMetadata();
        CryptoConstruct cryptoConstruct = group.cryptoConstruct();
        CryptoOperation operation = group.operation();
        // An EMPTY assessment carries no highest risk, so the first finding's risk stands in for
        // the whole group, and UNKNOWN is used when the group has no findings.
        QuantumRisk quantumRisk = CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                ? (group.findings().isEmpty() ? QuantumRisk.UNKNOWN : group.findings().get(0).quantumRisk())
                : group.groupAssessment().highestQuantumRisk();
        Map<String, String> parameters = group.tracedParameters();
        // The set merges functions across findings without duplicates and keeps first-seen order.
        // For example, ENCRYPT, DECRYPT, ENCRYPT gives [encrypt, decrypt].
        LinkedHashSet<String> cryptoFunctions = new LinkedHashSet<>();
        for (CryptoFinding finding : group.findings()) {
            cryptoFunctions.addAll(fipsOperationFunctions(finding.fipsOperation()));
        }
        if (cryptoFunctions.isEmpty() && group.groupAssessment().fipsSourceAssessment() != null
                && !group.groupAssessment().fipsSourceAssessment().matchedOperation().isBlank()) {
            cryptoFunctions.addAll(fipsOperationFunctions(FipsOperation.fromText(group.groupAssessment().fipsSourceAssessment().matchedOperation())));
        }
        if (cryptoFunctions.isEmpty()) {
            cryptoFunctions.addAll(defaultCryptoFunctions(CryptoOperation.canonical(group.operation())));
        }
        // List.copyOf passes an unmodifiable snapshot of the merged set.
        return buildProperties(cryptoConstruct, operation, quantumRisk, metadata, parameters, List.copyOf(cryptoFunctions));
    }

    private Map<String, Object> buildProperties(
            CryptoConstruct cryptoConstruct,
            CryptoOperation operation,
            QuantumRisk quantumRisk,
            AlgorithmMetadata metadata,
            Map<String, String> parameters,
            List<String> cryptoFunctions
    ) {
        Map<String, Object> properties = new LinkedHashMap<>();
        // The display name is the first non-blank value among the "algorithm", "transformation",
        // "protocol" and "certificate" parameters, and may be null.
        String algorithmDisplayName = lookupValue(parameters, "algorithm", "transformation", "protocol", "certificate");
        String quantumRiskCategory = quantumRiskClassifier.classify(quantumRisk, metadata);

        // Insertion order matters: "primitive" must be present before the parameter-set, mode and
        // missing-field steps read it back from the map.
        properties.put("assetType", assetTypeOf(cryptoConstruct));
        properties.put("algorithm", orUnknown(algorithmDisplayName));
        properties.put("primitive", primitiveClassifier.algorithmFamily(operation, algorithmDisplayName));
        properties.put("algorithmFamily", primitiveClassifier.canonicalName(operation, algorithmDisplayName, metadata));
        properties.put("parameterSetIdentifier", resolveParameterSet(parameters, algorithmDisplayName, properties.get("primitive")));
        // Mode is only resolved for block-cipher, ae and stream-cipher primitives, and is stored
        // as null for every other primitive.
        properties.put("mode", usesModeOfOperation(properties) ? resolveMode(parameters, algorithmDisplayName) : null);
        properties.put("padding", resolvePadding(parameters, algorithmDisplayName));
        properties.put("executionEnvironment", lookupParameter(parameters, "executionEnvironment"));
        properties.put("implementationPlatform", lookupParameter(parameters, "implementationPlatform"));
        properties.put("certificationLevel", certificationLevels(parameters));
        // An empty function list is reported as ["unknown"] rather than left empty.
        properties.put("cryptoFunctions", cryptoFunctions.isEmpty()
                ? List.of("unknown")
                : cryptoFunctions);
        properties.put("classicalSecurityLevel", resolveClassicalSecurityLevel(parameters));
        properties.put("nistQuantumSecurityLevel", resolveNistLevel(algorithmDisplayName, metadata));
        properties.put("oid", lookupValue(parameters, "oid"));
        properties.put("quantumVulnerabilityCategory", quantumRiskCategory);
        properties.put("quantumVulnerabilityCategoryLabel", QuantumRiskLabels.displayLabel(quantumRiskCategory));
        // Runs last because it inspects the finished map.
        properties.put("missingFields", missingFields(properties, operation));
        return properties;
    }

    /**
     * Explicit parameter keys win, in the listed order. Hash and XOF primitives then fall back to
     * digestSize. Otherwise the size is taken from the name's first slash segment. For example,
     * "AES-256/GCM/NoPadding" gives "256", and "RSA/ECB/PKCS1Padding" gives null.
     */
    private static String resolveParameterSet(Map<String, String> parameters, String algorithmDisplayName, Object primitive) {
        String explicitIdentifier = lookupValue(parameters, "parameterSetIdentifier", "parameterSet", "keySize", "keysize", "keyLengthBits", "modulusLength", "bits");
        if (explicitIdentifier != null) {
            return explicitIdentifier;
        }
        if ("hash".equals(primitive) || "xof".equals(primitive)) {
            String digestSize = lookupValue(parameters, "digestSize");
            if (digestSize != null) {
                return digestSize;
            }
        }
        String transformation = nullToEmpty(algorithmDisplayName);
        Matcher matcher = SIZE_SUFFIX_PATTERN.matcher(transformation.split("/", 2)[0]);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String resolveMode(Map<String, String> parameters, String algorithmDisplayName) {
        // Candidates are tried in list order against the explicit mode joined with the display
        // name. For example, "AES/GCM/NoPadding" normalizes to "AESGCMNOPADDING", misses cbc, ecb
        // and ccm, and yields "gcm".
        return matchKnownToken(lookupValue(parameters, "mode"), algorithmDisplayName, List.of("cbc", "ecb", "ccm", "gcm", "cfb", "ofb", "ctr"));
    }

    private static String resolvePadding(Map<String, String> parameters, String algorithmDisplayName) {
        // "pkcs1v15" is listed before "pkcs1" so that a name that already carries the version
        // matches the specific token, since "PKCS1V15" also contains "PKCS1".
        String padding = matchKnownToken(lookupValue(parameters, "padding"), algorithmDisplayName, List.of("pkcs5", "pkcs7", "pkcs1v15", "oaep", "pkcs1", "raw"));
        // PKCS#1 v1.5 is often named without its version, as in "RSA/ECB/PKCS1Padding".
        return "pkcs1".equals(padding) ? "pkcs1v15" : padding;
    }

    private static Integer resolveClassicalSecurityLevel(Map<String, String> parameters) {
        // A missing or non-numeric value, such as "128-bit", yields null instead of an exception.
        return parseInteger(lookupValue(parameters, "classicalSecurityLevel"));
    }

    /**
     * Classical asymmetric algorithms get level 0, and anything without metadata or outside the
     * PQC category gets null. PQC names are matched after normalization. For example, "ML-KEM-768"
     * gives 3, and "SLH-DSA-SHA2-128s" becomes "SLH-DSA-SHA2-128S" and gives 1.
     */
    private static Integer resolveNistLevel(String algorithmDisplayName, AlgorithmMetadata metadata) {
        // When the display name is blank, the metadata name is used instead, so a PQC algorithm
        // known only from metadata can still get a level.
        String algorithm = normalizeToken(resolveAlgorithmName(algorithmDisplayName, metadata));
        if (metadata != null && "ASYMMETRIC".equals(normalizeToken(metadata.category()))) {
            return 0;
        }
        if (metadata == null || !"PQC".equals(normalizeToken(metadata.category()))) {
            return null;
        }
        return switch (algorithm) {
            case "ML-KEM-512" -> 1;
            case "ML-KEM-768", "MLDSA65", "ML-DSA-65" -> 3;
            case "ML-KEM-1024", "MLDSA87", "ML-DSA-87" -> 5;
            case "MLDSA44", "ML-DSA-44" -> 2;
            default -> {
                if (algorithm.matches("SLH-DSA-(SHA2|SHAKE)-128[SF]")) {
                    yield 1;
                }
                if (algorithm.matches("SLH-DSA-(SHA2|SHAKE)-192[SF]")) {
                    yield 3;
                }
                if (algorithm.matches("SLH-DSA-(SHA2|SHAKE)-256[SF]")) {
                    yield 5;
                }
                yield null;
            }
        };
    }

    /**
     * Only the five listed FIPS operations map to a function name. Any other value, including
     * null, yields an empty list, which makes the callers fall through to their next source.
     */
    private static List<String> fipsOperationFunctions(FipsOperation fipsOperation) {
        if (fipsOperation == FipsOperation.ENCRYPT) {
            return List.of("encrypt");
        }
        if (fipsOperation == FipsOperation.DECRYPT) {
            return List.of("decrypt");
        }
        if (fipsOperation == FipsOperation.SIGN) {
            return List.of("sign");
        }
        if (fipsOperation == FipsOperation.VERIFY) {
            return List.of("verify");
        }
        if (fipsOperation == FipsOperation.KEY_GENERATE) {
            return List.of("keygen");
        }
        return List.of();
    }

    private static List<String> defaultCryptoFunctions(CryptoOperation operation) {
        return switch (operation) {
            case SYMMETRIC_ENCRYPTION, ASYMMETRIC_ENCRYPTION -> List.of("encrypt", "decrypt");
            case ASYMMETRIC_KEYGEN -> List.of("keygen");
            case KEY_EXCHANGE -> List.of("keyderive");
            case DIGITAL_SIGNATURES -> List.of("sign", "verify");
            case HASHING -> List.of("digest");
            case MAC -> List.of("tag");
            case KDF_PASSWORD -> List.of("keyderive");
            case RNG -> List.of("generate");
            default -> List.of("unknown");
        };
    }

    /**
     * A value counts as missing when hasValue rejects it, so the "unknown" placeholder written for
     * the algorithm is reported as missing.
     */
    private static List<String> missingFields(Map<String, Object> properties, CryptoOperation operation) {
        List<String> missing = new ArrayList<>();
        if (!hasValue(properties.get("primitive"))) {
            missing.add("primitive");
        }
        // Algorithm and family are only required for plain algorithm assets. A missing family is
        // only reported when the algorithm is known, so an unknown algorithm is not flagged twice.
        if ("algorithm".equals(properties.get("assetType"))) {
            if (!hasValue(properties.get("algorithm"))) {
                missing.add("algorithm");
            }
            if (hasValue(properties.get("algorithm")) && !hasValue(properties.get("algorithmFamily"))) {
                missing.add("algorithmFamily");
            }
        }
        // A parameter set is expected for KEM, PKE, signature and key-agreement primitives, or for
        // asymmetric keygen, key-exchange and signature operations even when the primitive is not
        // recognized.
        if (supportsParameterSet(properties, operation) && !hasValue(properties.get("parameterSetIdentifier"))) {
            missing.add("parameterSetIdentifier");
        }
        if (usesModeOfOperation(properties) && !hasValue(properties.get("mode"))) {
            missing.add("mode");
        }
        if (usesPaddingScheme(properties) && !hasValue(properties.get("padding"))) {
            missing.add("padding");
        }
        return missing;
    }

    /**
     * Any construct not listed here, including null, is classed as related crypto material.
     */
    private static String assetTypeOf(CryptoConstruct construct) {
        if (construct == CryptoConstruct.PROTOCOL || construct == CryptoConstruct.JWT) {
            return "protocol";
        }
        if (construct == CryptoConstruct.CERTIFICATE || construct == CryptoConstruct.PKI) {
            return "certificate";
        }
        if (construct == CryptoConstruct.NONE) {
            return "algorithm";
        }
        return "related-crypto-material";
    }

    private static String lookupParameter(Map<String, String> parameters, String key) {
        return lookupValue(parameters, key);
    }

    private static String resolveAlgorithmName(String algorithmDisplayName, AlgorithmMetadata metadata) {
        if (algorithmDisplayName == null || algorithmDisplayName.isBlank()) {
            return metadata == null ? "" : metadata.name();
        }
        return algorithmDisplayName;
    }

    private static List<String> certificationLevels(Map<String, String> parameters) {
        // Yields at most one lower-cased level, or an empty list when neither key is present.
        String value = lookupValue(parameters, "certificationLevel", "certification");
        return value == null ? List.of() : List.of(value.toLowerCase(Locale.ROOT));
    }

    private static String matchKnownToken(String explicitValue, String algorithmDisplayName, List<String> candidates) {
        // Both inputs are joined and normalized, so a token may be found in either the explicit
        // value or the algorithm name.
        String normalized = normalizeToken(nullToEmpty(explicitValue) + " " + nullToEmpty(algorithmDisplayName));
        for (String candidate : candidates) {
            if (normalized.contains(normalizeToken(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Key priority comes from the argument order, not from map order. Each key scans the whole
     * map, comparing without regard to case and skipping blank values. For example,
     * {"bits"="4096", "KeySize"="2048"} gives "2048" in resolveParameterSet, because keySize is
     * listed before bits.
     */
    private static String lookupValue(Map<String, String> parameters, String... keys) {
        for (String key : keys) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().isBlank()) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static Integer parseInteger(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Null, blank strings, the string "unknown" in any case and empty lists count as absent. Any
     * other object counts as present, including the integer 0 used as a NIST level.
     */
    private static boolean hasValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String stringValue) {
            return !stringValue.isBlank() && !"unknown".equalsIgnoreCase(stringValue);
        }
        if (value instanceof List<?> listValue) {
            return !listValue.isEmpty();
        }
        return true;
    }

    private static boolean usesModeOfOperation(Map<String, Object> properties) {
        Object primitive = properties.get("primitive");
        return "block-cipher".equals(primitive) || "ae".equals(primitive) || "stream-cipher".equals(primitive);
    }

    private static boolean usesPaddingScheme(Map<String, Object> properties) {
        Object primitive = properties.get("primitive");
        return "block-cipher".equals(primitive) || "ae".equals(primitive) || "pke".equals(primitive);
    }

    private static boolean supportsParameterSet(Map<String, Object> properties, CryptoOperation operation) {
        Object primitive = properties.get("primitive");
        CryptoOperation canonicalOperation = CryptoOperation.canonical(operation);
        // Either the primitive or the canonical operation alone is enough to expect a parameter
        // set.
        return "kem".equals(primitive)
                || "pke".equals(primitive)
                || "signature".equals(primitive)
                || "key-agree".equals(primitive)
                || canonicalOperation == CryptoOperation.ASYMMETRIC_KEYGEN
                || canonicalOperation == CryptoOperation.KEY_EXCHANGE
                || canonicalOperation == CryptoOperation.DIGITAL_SIGNATURES;
    }

    /**
     * Gives callers the same presence test used for the missing fields, printing "unknown" for
     * anything absent.
     */
    public static String valueOrUnknown(Object value) {
        return hasValue(value) ? value.toString() : "unknown";
    }

    /**
     * When the source value is absent, the target is left untouched, so an existing entry is
     * neither overwritten nor removed.
     */
    public static void copyIfPresent(Map<String, Object> target, Map<String, Object> source, String key) {
        Object value = source.get(key);
        if (hasValue(value)) {
            target.put(key, value);
        }
    }

    private static String orUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Upper-cases the value and removes everything except letters, digits and hyphens. For
     * example, "RSA/ECB/PKCS1Padding" becomes "RSAECBPKCS1PADDING".
     */
    private static String normalizeToken(String value) {
        if (value == null) {
            return "";
        }
        return value.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9-]", "");
    }
}
