/*
 * Both paths first pick a LanguageProfile. Then, only for ASYMMETRIC_ENCRYPTION, they join the
 * available text into one upper-cased string: parameters, function name, rule id, code snippet and
 * algorithm name, plus the file path and the traced and resolved parameter values for groups. A
 * result is reported when that string contains RSA, contains OAEP nowhere, and contains one of the
 * padding markers in isPkcs1Padding. The reported library is the finding's own library metadata
 * when present, otherwise the profile's display name.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A rule assessing CWE-780 for RSA encryption that uses non-OAEP padding (PKCS#1 v1.5 or
 * no padding), both for single findings and for operation groups.
 */
public final class RsaPaddingRule implements CweRule, GroupCweRule {

    /**
     * The language/library profiles this rule recognizes. A finding or group is only
     * assessed when it matches one of these, by either language+library pair or, when
     * no library metadata is available, by file extension.
     */
    private static final List<LanguageProfile> profiles = List.of(
            new LanguageProfile(
                    "c",
                    "C OpenSSL/GSKit/liboqs/Libgcrypt/Nettle",
                    List.of(".c", ".h"),
                    List.of("openssl", "gskit", "gskit-crypto", "liboqs", "oqs", "libgcrypt", "nettle")),
            new LanguageProfile(
                    "cpp",
                    "C++ Crypto++/OpenSSL/Libgcrypt/Nettle",
                    List.of(".cpp", ".cc", ".cxx", ".hpp", ".hh"),
                    List.of("crypto++", "cryptopp", "openssl", "libgcrypt", "nettle")),
            new LanguageProfile(
                    "csharp",
                    ".NET Cryptography",
                    List.of(".cs"),
                    List.of(".net cryptography", "system.security.cryptography", ".net")),
            new LanguageProfile(
                    "go",
                    "Go crypto/hash",
                    List.of(".go"),
                    List.of("crypto", "crypto/*", "hash", "hash/*", "golang.org/x/crypto", "x/crypto")),
            new LanguageProfile(
                    "python",
                    "Python cryptography/PyCryptodome/hashlib/hmac/cryptojwt/oqs",
                    List.of(".py"),
                    List.of("cryptography", "pycryptodome", "crypto", "hashlib", "hmac", "cryptojwt", "oqs")),
            new LanguageProfile(
                    "javascript",
                    "JavaScript crypto/jsonwebtoken",
                    List.of(".js", ".jsx", ".mjs", ".cjs"),
                    List.of("crypto", "node:crypto", "web crypto", "cryptojs", "crypto-browserify", "jsonwebtoken")),
            new LanguageProfile(
                    "typescript",
                    "TypeScript crypto/jsonwebtoken",
                    List.of(".ts", ".tsx", ".mts", ".cts"),
                    List.of("crypto", "node:crypto", "web crypto", "cryptojs", "crypto-browserify", "jsonwebtoken")),
            new LanguageProfile(
                    "rust",
                    "RustCrypto/ring/rustls/pqcrypto",
                    List.of(".rs"),
                    List.of("rustcrypto", "ring", "rustls", "pqcrypto-kyber", "pqcrypto")));

    /**
     * A finding that matches no profile returns nothing before its operation is checked, and any
     * operation other than asymmetric encryption is never flagged.
     */
    @Override
    public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata algorithmMetadata) {
        final LanguageProfile profile = findProfile(finding);
        if (profile == null) {
            return List.of();
        }
        final boolean pkcs1Padding;
        if (finding.operation() != CryptoOperation.ASYMMETRIC_ENCRYPTION) {
            pkcs1Padding = false;
        } else {
            // The fourth slot takes the "algorithm" parameter, then "transformation", and falls
            // back to the algorithm metadata name only when both are blank. For example,
            // parameters {transformation: "RSA/ECB/PKCS1Padding"} put that string there.
            String[] values = {
                functionNameOf(finding.functionMetadata()),
                finding.ruleId(),
                finding.codeSnippet(),
                paramOrEmpty(finding.parameters(), "algorithm").isBlank()
                        ? paramOrEmpty(finding.parameters(), "transformation")
                        : paramOrEmpty(finding.parameters(), "algorithm"),
                };
            if (values[3].isBlank() && algorithmMetadata != null) {
                values[3] = algorithmMetadata.name();
            }
            // Parameter keys are searched as well as values. A parameter whose name contains OAEP
            // therefore suppresses the result, and one whose name contains a padding marker can
            // trigger it.
            final List<String> context = new ArrayList<>(finding.parameters().keySet());
            context.addAll(finding.parameters().values());
            context.addAll(List.of(values));
            final String upperContext = joinUpper(context.toArray(new String[0]));
            // These are substring tests on the joined text. "RSA/ECB/PKCS1PADDING" contains RSA
            // and PKCS1 and no OAEP, so it is flagged. "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING" is
            // rejected by the OAEP test, whatever else the text contains.
            pkcs1Padding = upperContext.contains("RSA")
                    && !upperContext.contains("OAEP")
                    && isPkcs1Padding(upperContext);
        }

        if (pkcs1Padding) {
            // A blank library name falls back to the profile's display name.
            return List.of(affectedAssessment(
                    profile,
                    libraryOf(finding.functionMetadata()).isBlank()
                            ? profile.displayName
                            : libraryOf(finding.functionMetadata())));
        }
        return List.of();
    }

    @Override
    public List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        // The first finding whose metadata or file matches a profile decides the group profile.
        // Failing that, the group's file is tested by extension alone, because blank language and
        // library make matches skip straight to the extension test.
        LanguageProfile profile = null;
        for (CryptoFinding finding : group.findings()) {
            final LanguageProfile candidate = findProfile(finding);
            if (candidate != null) {
                profile = candidate;
                break;
            }
        }
        if (profile == null) {
            for (LanguageProfile candidate : profiles) {
                if (candidate.matches("", "", group.file())) {
                    profile = candidate;
                    break;
                }
            }
        }
        if (profile == null) {
            return List.of();
        }

        final boolean pkcs1Padding;
        if (group.operation() != CryptoOperation.ASYMMETRIC_ENCRYPTION) {
            pkcs1Padding = false;
        } else {
            final List<String> values = new ArrayList<>();
            // The file path is part of the searched text, so words in it count like any other
            // value.
            values.add(group.file());
            values.addAll(group.tracedParameters().values());
            // Null values are harmless here because joinUpper skips them.
            for (ParameterEvidence evidence : group.groupEvidence().resolvedParameters().values()) {
                values.add(evidence.value());
            }
            if (group.groupAssessment().algorithmMetadata() != null) {
                values.add(group.groupAssessment().algorithmMetadata().name());
            }
            for (CryptoFinding finding : group.findings()) {
                values.addAll(finding.parameters().values());
                values.add(functionNameOf(finding.functionMetadata()));
                values.add(finding.ruleId());
                values.add(finding.codeSnippet());
            }
            final String upperContext = joinUpper(values.toArray(new String[0]));
            pkcs1Padding = upperContext.contains("RSA")
                    && !upperContext.contains("OAEP")
                    && isPkcs1Padding(upperContext);
        }

        if (pkcs1Padding) {
            final LanguageProfile finalProfile = profile;
            // The library comes from the first finding with non-blank library metadata, which need
            // not be the finding that chose the profile.
            String library = group.findings().stream()
                    .map(finding -> libraryOf(finding.functionMetadata()))
                    .filter(value -> !value.isBlank())
                    .findFirst()
                    .orElse(finalProfile.displayName);
            return List.of(affectedAssessment(profile, library).withGroupId(group.groupId()));
        }
        return List.of();
    }

    /**
     * The CWE id, severity, confidence and evidence level are fixed here. Only the profile's
     * language and display name and the chosen library vary.
     */
    private static CweAssessment affectedAssessment(LanguageProfile profile, String library) {
        return CweAssessment.affected(
                "CWE-780",
                "HIGH",
                ConfidenceScore.HIGH,
                CweEvidenceLevel.D2_PARAMETER,
                "RSA encryption or key transport uses non-OAEP padding in a supported " + profile.displayName + " API.",
                profile.language,
                library);
    }

    /**
     * The first match in list order wins. With no language and library "crypto", the c profile
     * matches first, because its entry "gskit-crypto" normalizes to "gskitcrypto", which contains
     * "crypto".
     */
    private static LanguageProfile findProfile(CryptoFinding finding) {
        final String language = languageOf(finding.functionMetadata());
        final String library = libraryOf(finding.functionMetadata());
        for (LanguageProfile profile : profiles) {
            if (profile.matches(language, library, finding.file())) {
                return profile;
            }
        }
        return null;
    }

    private static String paramOrEmpty(Map<String, String> params, String key) {
        final String value = params.get(key);
        return value == null ? "" : value;
    }

    /**
     * A single marker is enough. NOPADDING, NO_PADDING and RAW RSA match unpadded names, and the
     * PKCS1 forms match v1.5 names. The markers are in upper case because the text passed in is
     * already upper-cased.
     */
    private static boolean isPkcs1Padding(String upperContext) {
        return upperContext.contains("PKCS1")
                || upperContext.contains("PKCS#1")
                || upperContext.contains("PKCS1V15")
                || upperContext.contains("PKCS1_V1_5")
                || upperContext.contains("PKCSV15")
                || upperContext.contains("RSA_PKCS1_PADDING")
                || upperContext.contains("ENCRYPTPKCS1V15")
                || upperContext.contains("PKCS1V15ENCRYPT")
                || upperContext.contains("PKCS1PADDING")
                || upperContext.contains("NOPADDING")
                || upperContext.contains("NO_PADDING")
                || upperContext.contains("RAW RSA");
    }

    /** Joins the non-null values with spaces and upper-cases the result. */
    private static String joinUpper(String... values) {
        // The separating space keeps adjacent values from forming a marker across their boundary.
        // Locale.ROOT keeps casing locale-independent; under a Turkish locale, for example,
        // "padding" would upper-case with a dotted İ and miss NOPADDING.
        final StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value != null) {
                builder.append(value).append(' ');
            }
        }
        return builder.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * These three helpers turn null metadata into "", so profile matching and text joining never
     * see a null.
     */
    private static String functionNameOf(CryptoFunctionMetadata functionMetadata) {
        return functionMetadata == null ? "" : functionMetadata.name();
    }

    private static String languageOf(CryptoFunctionMetadata functionMetadata) {
        return functionMetadata == null ? "" : functionMetadata.language();
    }

    private static String libraryOf(CryptoFunctionMetadata functionMetadata) {
        return functionMetadata == null ? "" : functionMetadata.library();
    }

    /**
     * A supported language/library combination, matched against either a finding's language and
     * library metadata, or, as a fallback when metadata is missing, its file extension.
     */
    static final class LanguageProfile {
        /**
         * language and displayName are read directly by the outer class when building assessments.
         */
        final String language;
        final String displayName;
        private final List<String> fileExtensions;
        private final List<String> libraryNames;

        LanguageProfile(
                String language,
                String displayName,
                List<String> fileExtensions,
                List<String> libraryNames) {
            this.language = language;
            this.displayName = displayName;
            // The lists are copied, so later changes to the lists passed in do not affect
            // matching.
            this.fileExtensions = List.copyOf(fileExtensions);
            this.libraryNames = List.copyOf(libraryNames);
        }

        /**
         * A non-blank language that differs rejects the profile. A non-blank library then alone
         * decides the result, ignoring the file, through containment in either direction after
         * normalizing. For example, "openssl-3" becomes "openssl3", which contains "openssl". Only
         * a blank library reaches the extension test.
         */
        final boolean matches(String language, String library, String file) {
            if (!language.isBlank() && !this.language.equalsIgnoreCase(language)) {
                return false;
            }
            if (!library.isBlank()) {
                final String normalized = normalize(library);
                return libraryNames.stream()
                        .map(LanguageProfile::normalize)
                        .anyMatch(name -> normalized.contains(name) || name.contains(normalized));
            }
            // Extensions are compared case-insensitively, so "Main.CS" matches ".cs".
            final String lowerFile = file.toLowerCase(Locale.ROOT);
            return fileExtensions.stream().anyMatch(lowerFile::endsWith);
        }

        private static String normalize(String value) {
            // Only hyphens, underscores and spaces are removed; dots and slashes stay, so
            // "node:crypto" keeps its colon.
            return value.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", "");
        }
    }
}
