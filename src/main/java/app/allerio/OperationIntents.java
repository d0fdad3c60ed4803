/*
 * Maps a crypto operation to a fixed intent sentence and a coarse family name for reports. Both
 * switches run on CryptoOperation.canonical, so operations it folds together get the same text.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;

/**
 * Provides human-readable intent descriptions for crypto operations.
 */
public final class OperationIntents {

    /**
     * Any canonical operation without its own case gets the generic not-known sentence instead of
     * failing.
     */
    public static String intentDescription(CryptoOperation operation) {
        return switch (CryptoOperation.canonical(operation)) {
            case ASYMMETRIC_KEYGEN -> "Generate asymmetric key material";
            case DIGITAL_SIGNATURES -> "Create or verify digital signatures";
            case KEY_EXCHANGE -> "Establish shared secrets or key agreement";
            case ASYMMETRIC_ENCRYPTION -> "Protect data using asymmetric cryptography";
            case SYMMETRIC_ENCRYPTION -> "Protect data using symmetric cryptography";
            case HASHING -> "Digest data using a hash function";
            case MAC -> "Authenticate messages";
            case KDF_PASSWORD -> "Derive cryptographic keys";
            case RNG -> "Generate random or cryptographic random values";
            default -> "Operation intent is not known from current scanner evidence";
        };
    }

    /**
     * The four asymmetric operations share ASYMMETRIC, MAC, hashing and password KDF are grouped
     * as PRIMITIVE, and unlisted operations fall to OTHER.
     */
    public static String operationFamily(CryptoOperation operation) {
        return switch (CryptoOperation.canonical(operation)) {
            case ASYMMETRIC_KEYGEN,
                    DIGITAL_SIGNATURES,
                    KEY_EXCHANGE,
                    ASYMMETRIC_ENCRYPTION -> "ASYMMETRIC";
            case MAC, HASHING, KDF_PASSWORD -> "PRIMITIVE";
            case RNG -> "RANDOMNESS";
            case SYMMETRIC_ENCRYPTION -> "SYMMETRIC";
            default -> "OTHER";
        };
    }

}
