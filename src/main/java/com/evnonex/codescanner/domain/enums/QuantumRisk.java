/*
 * The ordinals run UNKNOWN, LOW, MEDIUM, HIGH, CRITICAL, so compareTo follows that order.
 */
package com.evnonex.codescanner.domain.enums;

public enum QuantumRisk {
  UNKNOWN,
  LOW,
  MEDIUM,
  HIGH,
  CRITICAL
}
