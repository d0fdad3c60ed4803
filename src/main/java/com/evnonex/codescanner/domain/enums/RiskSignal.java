/*
 * Risk signal kinds. fromText trims the text but keeps its case.
 */
package com.evnonex.codescanner.domain.enums;

public enum RiskSignal {
  ALGORITHM_EXPOSURE,
  PROTOCOL_EXPOSURE,
  KEY_MATERIAL_EXPOSURE,
  DATA_LONGEVITY,
  IMPLEMENTATION_WEAKNESS,
  HARDCODED_ALGORITHM,
  HARDCODED_KEY_SIZE,
  HARDCODED_PROVIDER,
  HARDCODED_MODE,
  HARDCODED_PADDING,
  WEAK_KEY_SIZE,
  WEAK_RANDOMNESS,
  LOW_ITERATION_COUNT,
  SHORT_AUTHENTICATION_TAG,
  MISSING_ALGORITHM_CONFIGURATION,
  TIGHT_COUPLING,
  NO_ABSTRACTION_LAYER;

  /**
   * Returns null rather than a fallback constant for null, blank or unknown text, and
   * "weak_key_size" also gives null, so callers must handle null.
   */
  public static RiskSignal fromText(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    try {
      return RiskSignal.valueOf(value.trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
