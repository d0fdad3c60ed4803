/*
 * Six numbered CWE evidence levels, D1 direct through D6 external.
 */
package com.evnonex.codescanner.domain.enums;

public enum CweEvidenceLevel {
  D1_DIRECT,
  D2_PARAMETER,
  D3_DATAFLOW,
  D4_CONTROL_FLOW,
  D5_CROSS_OPERATION,
  D6_EXTERNAL
}
