/*
 * Maps a crypto operation and an algorithm name to a short family label, and maps a name to one
 * canonical algorithm spelling. Both entry points pass names through normalize, and containsAny
 * normalizes its candidates the same way, so every match is a case-insensitive substring test over
 * letters, digits and hyphens. algorithmFamily lets the canonical operation decide first and reads
 * the name only where the operation leaves the label open. canonicalName ignores the operation
 * except to split RSA PKCS1 into its signature and encryption forms.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;

import java.util.List;
import java.util.Locale;

final class AlgorithmFamilyResolver {

    /**
     * Never returns null; an empty name still gets whatever label its operation fixes, and
     * otherwise "unknown".
     */
    static String algorithmFamily(CryptoOperation operation, String name) {
        String canonicalAlgorithm = normalize(name);
        CryptoOperation canonicalOperation = CryptoOperation.canonical(operation);
        // Authenticated modes take precedence for symmetric encryption: "AES/GCM/NoPadding"
        // normalizes to "AESGCMNOPADDING", contains "GCM" and returns "ae".
        if (canonicalOperation == CryptoOperation.SYMMETRIC_ENCRYPTION && containsAny(
                canonicalAlgorithm,
                "GCM",
                "CCM",
                "CHACHA20POLY1305",
                "CHACHA20-POLY1305"
        )) {
            return "ae";
        }
        // SYMMETRIC_ENCRYPTION has no case here, so a non-AEAD symmetric name such as "AES/CBC"
        // drops into the default inference and returns "block-cipher".
        return switch (canonicalOperation) {
            case ASYMMETRIC_ENCRYPTION -> "pke";
            // "ML-KEM-768" keeps its hyphens after normalizing and matches "ML-KEM", giving "kem";
            // any other key-exchange name, including an empty one, gives "key-agree".
            case KEY_EXCHANGE -> containsAny(canonicalAlgorithm, "ML-KEM", "KYBER") ? "kem" : "key-agree";
            case DIGITAL_SIGNATURES -> "signature";
            case HASHING -> canonicalAlgorithm.contains("SHAKE") ? "xof" : "hash";
            case MAC -> "mac";
            case KDF_PASSWORD -> "kdf";
            case RNG -> "drbg";
            // The order of these checks matters. PBKDF2WithHmacSHA256 hits "kdf" before "mac",
            // HMAC-SHA256 hits "mac" before "hash", SHA256withECDSA hits "signature" before "hash",
            // and RSA-PSS hits "signature" before "pke". ChaCha20-Poly1305 without an operation
            // yields "mac", because POLY1305 is tested before CHACHA.
            default -> {
                // No specific operation: infer the family from the algorithm name, most specific first.
                if (canonicalAlgorithm.contains("DRBG")) {
                    yield "drbg";
                }
                if (containsAny(canonicalAlgorithm, "ML-KEM", "KYBER", "NTRU")) {
                    yield "kem";
                }
                if (containsAny(canonicalAlgorithm, "HKDF", "PBKDF", "SCRYPT", "ARGON2", "BCRYPT")) {
                    yield "kdf";
                }
                if (containsAny(canonicalAlgorithm, "HMAC", "CMAC", "POLY1305", "KMAC")) {
                    yield "mac";
                }
                if (containsAny(canonicalAlgorithm, "ECDH", "FFDH", "X25519", "X448")) {
                    yield "key-agree";
                }
                if (containsAny(canonicalAlgorithm, "ECDSA", "EDDSA", "ED25519", "ED448",
                        "ML-DSA", "SLH-DSA", "SPHINCS", "RSA-PSS", "RSASSA")) {
                    yield "signature";
                }
                if (canonicalAlgorithm.contains("SHAKE")) {
                    yield "xof";
                }
                if (containsAny(canonicalAlgorithm, "SHA", "BLAKE", "MD5", "MD4", "MD2", "RIPEMD", "WHIRLPOOL")) {
                    yield "hash";
                }
                if (containsAny(canonicalAlgorithm, "RSA", "ELGAMAL", "ECIES", "HPKE")) {
                    yield "pke";
                }
                if (containsAny(canonicalAlgorithm, "CHACHA", "SALSA20", "RC4")) {
                    yield "stream-cipher";
                }
                if (containsAny(canonicalAlgorithm, "AES", "3DES", "DES", "BLOWFISH", "CAMELLIA", "TWOFISH")) {
                    yield "block-cipher";
                }
                yield "unknown";
            }
        };
    }

    /**
     * Resolves a name to one listed spelling, or null when nothing matches. The metadata name is
     * used only when the given name is null or blank; with neither, the normalized text is empty
     * and null comes back.
     */
    static String canonicalName(CryptoOperation operation, String name, AlgorithmMetadata metadata) {
        String rawAlgorithm = name == null || name.isBlank() ? metadata == null ? "" : metadata.name() : name;
        String algorithm = normalize(rawAlgorithm);
        // RSA padding is settled before the family list: "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        // contains both RSA and OAEP and returns "RSAES-OAEP".
        if (algorithm.contains("RSA") && algorithm.contains("PSS")) {
            return "RSASSA-PSS";
        }
        if (algorithm.contains("RSA") && algorithm.contains("OAEP")) {
            return "RSAES-OAEP";
        }
        if (algorithm.contains("RSA") && algorithm.contains("PKCS1")) {
            return CryptoOperation.canonical(operation) == CryptoOperation.DIGITAL_SIGNATURES
                    ? "RSASSA-PKCS1"
                    : "RSAES-PKCS1";
        }
        // This is an exact match after hyphens are dropped: "SHA-512/256" normalizes to
        // "SHA-512256", becomes "SHA512256" and returns "SHA-2", while longer names such as
        // "SHA256withRSA" skip this test.
        if (List.of("SHA224", "SHA256", "SHA384", "SHA512", "SHA512224", "SHA512256").contains(
                algorithm.replace("-", ""))) {
            return "SHA-2";
        }
        if (algorithm.startsWith("SHA3-") || algorithm.startsWith("SHA-3-")) {
            return "SHA-3";
        }
        // First match wins. DRBG names and PBKDF2 come before HMAC, 3DES before DES, and ECDSA and
        // ML-DSA before DSA, since names such as HMAC_DRBG, PBKDF2WithHmacSHA256, 3DES and ECDSA
        // also contain the later entries. The listed spelling is what gets returned.
        for (String family : List.of(
                "CTR_DRBG", "HMAC_DRBG", "Hash_DRBG", "ML-KEM", "ML-DSA", "SLH-DSA",
                "AES", "3DES", "DES", "ECDH", "ECDSA", "EdDSA", "DSA", "FFDH",
                "HKDF", "PBKDF2", "HMAC", "Argon2", "bcrypt", "scrypt",
                "MD5", "SHA-1", "SHA-2", "SHA-3", "BLAKE2", "BLAKE3",
                "Blowfish", "CAMELLIA", "CMAC", "ChaCha20", "Poly1305",
                "RC4", "RIPEMD", "Twofish", "Whirlpool")) {
            // Each entry is normalized before comparing, so "HMAC_DRBG" is tested as "HMACDRBG"
            // and "EdDSA" as "EDDSA".
            if (algorithm.contains(normalize(family))) {
                return family;
            }
        }
        // Catches hash-qualified names with no listed family: "SHA512withRSA" matches no entry but
        // contains "SHA512" and returns "SHA-2".
        return algorithm.contains("SHA256") || algorithm.contains("SHA384") || algorithm.contains("SHA512") ? "SHA-2"
                : null;
    }

    private static boolean containsAny(String normalizedAlgorithm, String... candidates) {
        for (String candidate : candidates) {
            if (normalizedAlgorithm.contains(normalize(candidate))) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Keeps only A to Z, 0 to 9 and '-', so "HMAC_DRBG" and "ChaCha20/Poly1305" become
        // "HMACDRBG" and "CHACHA20POLY1305"; Locale.ROOT keeps upper-casing independent of the
        // default locale.
        return value.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9-]", "");
    }
}
