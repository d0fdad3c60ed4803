/*
 * How a parameter value was found: resolved, dynamic or unresolved, or missing.
 */
package com.evnonex.codescanner.domain.enums;

public enum ParameterResolution {
  RESOLVED,
  DYNAMIC_OR_UNRESOLVED,
  MISSING
}
