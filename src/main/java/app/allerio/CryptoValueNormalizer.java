/*
 * Reduces the parameter evidence and free-text values of a crypto finding to comparable forms: the
 * first resolved value among ordered keys, an algorithm family, and canonical hash, padding and
 * block-mode names. Comparisons go through normalizeToken, which upper-cases and drops separators,
 * and the hash and padding mappings then test substrings in a fixed order. The lookups and
 * mappings return an empty string rather than null when nothing resolves or matches.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.List;
import java.util.Locale;

/** Extracts and normalizes crypto parameter values of findings. */
public final class CryptoValueNormalizer {

    /**
     * Determines the algorithm family from the resolved algorithm parameters,
     * falling back to digest parameters for non-signature operations and
     * then to the catalog metadata name.
     */
    public final String algorithmFamily(CryptoFinding finding) {
        // Keys are tried in order, so a resolved "algorithm" wins over "transformation"; digest
        // keys are consulted only when none resolved and the operation is not a digital signature.
        String family = firstResolvedValue(
                finding, "algorithm", "transformation", "type", "cipher");
        if (family.isBlank() && CryptoOperation.canonical(finding.operation())
                != CryptoOperation.DIGITAL_SIGNATURES) {
            family = firstResolvedValue(finding, "digest", "hash");
        }
        // A transformation such as "AES/CBC/PKCS5Padding" yields "AES"; the slash cut runs before
        // the metadata fallback, so a catalog name is returned as stored.
        if (family.contains("/")) {
            return family.substring(0, family.indexOf('/'));
        }
        if (family.isBlank()
                && finding.algorithmMetadata() != null) {
            return finding.algorithmMetadata().name();
        }
        return family;
    }

    /**
     * Upper-cases a value and strips '-', '_' and '/' so names compare
     * regardless of separators.
     */
    public static String normalizeToken(String value) {
        if (value == null) {
            return "";
        }
        return value.toUpperCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace("/", "");
    }

    /**
     * Looks up each key in order and returns the trimmed value of the first evidence that is
     * RESOLVED and non-blank; absent keys, other resolutions and blank values are skipped, and ""
     * means none qualified.
     */
    static String firstResolvedValue(
            CryptoFinding finding, String... keys) {
        for (String key : keys) {
            ParameterEvidence evidence =
                    finding.parameterEvidence().get(key);
            if (evidence != null
                    && evidence.resolution()
                            == ParameterResolution.RESOLVED
                    && !evidence.value().isBlank()) {
                return evidence.value().trim();
            }
        }
        return "";
    }

    /** Whether the value names one of the recognized block cipher modes. */
    static boolean isBlockCipherMode(String mode) {
        String token = normalizeToken(mode);
        // Matching is exact after normalization, so "gcm" matches while "GCM-SIV" becomes "GCMSIV"
        // and does not; null normalizes to "" and is never a mode.
        return List.of("CBC", "ECB", "CFB", "CTR", "OFB", "XTS",
                "CCM", "GCM", "CMAC", "GMAC", "KW", "KWP")
                .contains(token);
    }

    static String canonicalHash(String value,
            boolean preserveUnknownValue) {
        String token = normalizeToken(value);
        if (token.contains("SHA3512")) return "SHA-3-512";
        if (token.contains("SHA3384")) return "SHA-3-384";
        if (token.contains("SHA3256")) return "SHA-3-256";
        if (token.contains("SHA3224")) return "SHA-3-224";
        // Checks run longest first because they test substrings: "sha-512/256" normalizes to
        // "SHA512256", which also contains "SHA512" and would otherwise map to SHA-512.
        if (token.contains("SHA512256")) return "SHA-512/256";
        if (token.contains("SHA512224")) return "SHA-512/224";
        if (token.contains("SHA512")) return "SHA-512";
        if (token.contains("SHA384")) return "SHA-384";
        if (token.contains("SHA256")) return "SHA-256";
        if (token.contains("SHA224")) return "SHA-224";
        if (token.contains("SHA1")) return "SHA-1";
        // An unmatched value such as "MD5" comes back trimmed only when preserveUnknownValue is
        // set and the value is non-null; otherwise the result is empty.
        return preserveUnknownValue && value != null ? value.trim() : "";
    }

    static String canonicalPadding(String value) {
        String token = normalizeToken(value);
        // Order settles mixed tokens: "SHA256withRSA/PSS" becomes "SHA256WITHRSAPSS" and maps to
        // PSS before the WITHRSA rule would give PKCS1.
        if (token.contains("OAEP")) return "OAEP";
        if (token.contains("PSS")) return "PSS";
        if (token.contains("PKCS1")) return "PKCS1";
        if (token.contains("WITHRSA")) return "PKCS1";
        if (token.contains("NOPADDING")) return "NO_PADDING";
        if (token.contains("PKCS5")) return "PKCS5";
        if (token.contains("PKCS7")) return "PKCS7";
        return "";
    }

    static String trimUpper(String value) {
        return value == null
                ? ""
                : value.trim().toUpperCase(Locale.ROOT);
    }

}
