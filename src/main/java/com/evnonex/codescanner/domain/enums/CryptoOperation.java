/*
 * Turns operation text, trimmed and upper-cased, into one constant, folding aliases such as SIGN,
 * HASH or KDF into their category and mapping anything unmatched to UNKNOWN.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.Locale;

public enum CryptoOperation {
  SYMMETRIC_ENCRYPTION,
  ASYMMETRIC_KEYGEN,
  ASYMMETRIC_ENCRYPTION,
  KEY_EXCHANGE,
  DIGITAL_SIGNATURES,
  HASHING,
  MAC,
  KDF_PASSWORD,
  RNG,
  UNKNOWN;

  public static CryptoOperation fromText(String value) {
    if (value == null || value.isBlank()) {
      return CryptoOperation.UNKNOWN;
    }

    return switch (value.trim().toUpperCase(Locale.ROOT)) {
      // Encrypt and decrypt spellings collapse into one constant, so the direction is not kept at
      // this level.
      case "SYMMETRIC_ENCRYPT", "SYMMETRIC_DECRYPT", "SYMMETRIC_DECRYPTION" -> SYMMETRIC_ENCRYPTION;
      case "ASYMMETRIC_DECRYPT", "ASYMMETRIC_ENCRYPT", "ASYMMETRIC_DECRYPTION" -> ASYMMETRIC_ENCRYPTION;
      case "ASYMMETRIC_KEY_EXCHANGE" -> KEY_EXCHANGE;
      case "SIGN", "VERIFY", "DIGITAL_SIGNATURE",
           "ASYMMETRIC_SIGN_VERIFY", "SIGNATURE_VERIFICATION" -> DIGITAL_SIGNATURES;
      case "HASH" -> HASHING;
      case "KDF" -> KDF_PASSWORD;
      case "RANDOM_NUMBER_GENERATION" -> RNG;
      case "PRIME_GENERATION", "CURVE_SELECTION" -> ASYMMETRIC_KEYGEN;
      default -> {
        try {
          yield CryptoOperation.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
          yield CryptoOperation.UNKNOWN;
        }
      }
    };
  }

  /**
   * Only replaces null with UNKNOWN; any non-null constant is returned unchanged.
   */
  public static CryptoOperation canonical(CryptoOperation operation) {
    if (operation == null) {
      return CryptoOperation.UNKNOWN;
    }
    return operation;
  }

  /**
   * UNKNOWN and UNCATEGORIZED are checked first because fromText maps both to UNKNOWN, which would
   * otherwise count as unrecognized. Example: "sign" gives DIGITAL_SIGNATURES and returns true,
   * while "foo" gives UNKNOWN and returns false.
   */
  public static boolean isRecognized(String value) {
    if (value == null || value.isBlank()) {
      return false;
    }
    String normalized = value.trim().toUpperCase(Locale.ROOT);
    if ("UNKNOWN".equals(normalized)
        || "UNCATEGORIZED".equals(normalized)) {
      return true;
    }
    CryptoOperation parsed = fromText(normalized);
    return parsed != CryptoOperation.UNKNOWN;
  }

}
