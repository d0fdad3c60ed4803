/*
 * Checks that algorithm names which embed another family's name, such as HMAC inside a PBKDF2 name
 * or SHA inside a signature name, still resolve to their own family and canonical name.
 */
package app.allerio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evnonex.codescanner.domain.enums.CryptoOperation;

import org.junit.jupiter.api.Test;

class AlgorithmFamilyResolverTest {

    @Test
    void namesThatContainAnotherFamilyNameKeepTheirOwnFamily() {
        // With UNKNOWN as the operation, each expected family below has to come from the name
        // text.
        CryptoOperation none = CryptoOperation.UNKNOWN;
        assertEquals("kdf", AlgorithmFamilyResolver.algorithmFamily(none, "PBKDF2WithHmacSHA256"));
        assertEquals("kdf", AlgorithmFamilyResolver.algorithmFamily(none, "HKDF-SHA256"));
        assertEquals("signature", AlgorithmFamilyResolver.algorithmFamily(none, "SHA256withECDSA"));
        assertEquals("signature", AlgorithmFamilyResolver.algorithmFamily(none, "SLH-DSA-SHAKE-128s"));
        assertEquals("mac", AlgorithmFamilyResolver.algorithmFamily(none, "HmacSHA256"));
        assertEquals("xof", AlgorithmFamilyResolver.algorithmFamily(none, "SHAKE256"));
        assertEquals("hash", AlgorithmFamilyResolver.algorithmFamily(none, "SHA-1"));

        // Both canonical-name checks pass null as the third argument, and each expects only the
        // leading construct (PBKDF2 or HMAC), without the digest.
        assertEquals("PBKDF2", AlgorithmFamilyResolver.canonicalName(none, "PBKDF2WithHmacSHA256", null));
        assertEquals("HMAC", AlgorithmFamilyResolver.canonicalName(none, "HmacSHA256", null));
    }
}
