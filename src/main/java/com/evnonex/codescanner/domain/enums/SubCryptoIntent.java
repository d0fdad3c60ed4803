/*
 * Parses sub-intent text case-insensitively after trimming. Null, blank or unmatched text gives
 * UNKNOWN.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.Locale;

public enum SubCryptoIntent {
  ENCRYPT,
  DECRYPT,
  KEY_GENERATE,
  SIGN,
  VERIFY,
  NONE,
  UNKNOWN;

  public static SubCryptoIntent fromText(String value) {
    if (value == null || value.isBlank()) {
      return UNKNOWN;
    }
    return switch (value.trim().toUpperCase(Locale.ROOT)) {
      // Key-generation spellings map to KEY_GENERATE; for example "keygen" maps there, while
      // "KEY_GENERATE" itself reaches the default branch and matches by name.
      case "ASYMMETRIC_KEYGEN", "KEYGEN", "KEY_GENERATION" -> KEY_GENERATE;
      default -> {
        try {
          yield valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
          yield UNKNOWN;
        }
      }
    };
  }
}
