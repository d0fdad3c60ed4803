/*
 * Names the seven states a CWE assessment can be in.
 */
package com.evnonex.codescanner.domain.enums;

public enum CweAssessmentState {
  AFFECTED,
  NOT_AFFECTED,
  POTENTIALLY_AFFECTED,
  UNKNOWN,
  NOT_APPLICABLE,
  SUPPRESSED,
  ACCEPTED_RISK
}
