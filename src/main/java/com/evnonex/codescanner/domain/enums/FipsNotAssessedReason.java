/*
 * Reasons why a FIPS assessment was not made. Each carries a fixed display label, returned by
 * label(). For example, UNSPECIFIED reads "Review not completed".
 */
package com.evnonex.codescanner.domain.enums;

public enum FipsNotAssessedReason {
  UNSPECIFIED("Review not completed"),
  LANGUAGE_NOT_COVERED("Language not covered"),
  MISSING_OPERATION("Missing operation"),
  USE_NOT_COVERED("Use not covered"),
  CHECK_NOT_COVERED("Check not covered"),
  MULTIPLE_OPERATIONS("Multiple operations");

  private final String label;

  private FipsNotAssessedReason(String label) {
    this.label = label;
  }

  public final String label() {
    return this.label;
  }
}
