/*
 * Parses confidence text after trimming, with case kept as given, so "high" and blank, null or
 * unknown text all give UNKNOWN.
 */
package com.evnonex.codescanner.domain.enums;

public enum ConfidenceScore {
  HIGH,
  MEDIUM,
  LOW,
  UNKNOWN;

  public static ConfidenceScore fromText(String value) {
    if (value == null || value.isBlank()) {
      return UNKNOWN;
    }
    try {
      return ConfidenceScore.valueOf(value.trim());
    } catch (IllegalArgumentException e) {
      return UNKNOWN;
    }
  }

}
