/*
 * Turns the parameter evidence attached to crypto findings into ordered maps and counts for JSON
 * reports. Entries whose origin is RULE_METADATA are dropped both from the listed evidence and
 * from the resolution counts, so the two views agree on which parameters exist. Each kept entry
 * becomes a map of name, value, resolution, a derived evidence kind, confidence, its flow steps
 * and its policy results. Keys keep a fixed insertion order.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterPolicyAssessment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ParameterEvidenceFormatter {
  public static List<Map<String, Object>> toEvidenceList(
      Map<String, ParameterEvidence> parameterEvidence) {
    // Entries come out in the iteration order of the supplied map, with metadata entries removed.
    return parameterEvidence.entrySet().stream()
        .filter(entry -> isNotRuleMetadata(entry.getValue()))
        .map(entry -> evidenceEntry(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
  }

  /**
   * Only RESOLVED and MISSING have their own counters, and every other resolution is counted as
   * unresolved, so detected always equals the number of non-metadata entries. Example: one
   * RESOLVED, one MISSING, one other and one RULE_METADATA entry give detected 3, resolved 1,
   * unresolved 1, missing 1.
   */
  public static Map<String, Object> summarizeResolution(CryptoFinding finding) {
    int resolved = 0;
    int unresolved = 0;
    int missing = 0;
    for (ParameterEvidence parameterEvidence : finding.parameterEvidence().values()) {
      if (!isNotRuleMetadata(parameterEvidence)) {
        continue;
      }
      if (parameterEvidence.resolution() == ParameterResolution.RESOLVED) {
        resolved++;
      } else if (parameterEvidence.resolution() == ParameterResolution.MISSING) {
        missing++;
      } else {
        unresolved++;
      }
    }
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("detected", resolved + unresolved + missing);
    summary.put("resolved", resolved);
    summary.put("unresolved", unresolved);
    summary.put("missing", missing);
    return summary;
  }

  /**
   * Returns true for entries that are kept, that is, every origin except RULE_METADATA.
   */
  private static boolean isNotRuleMetadata(ParameterEvidence parameterEvidence) {
    return parameterEvidence.origin() != ParameterOrigin.RULE_METADATA;
  }

  private static Map<String, Object> evidenceEntry(String name, ParameterEvidence parameterEvidence) {
    Map<String, Object> output = new LinkedHashMap<>();
    output.put("name", name);
    output.put("value", parameterEvidence.value());
    output.put("resolution", parameterEvidence.resolution().name());
    output.put("evidenceKind", evidenceKind(parameterEvidence));
    output.put("confidence", parameterEvidence.confidence().name());
    output.put("flowPath", flowPathMaps(parameterEvidence.flowPath()));
    output.put("policyFindings", policyFindingMaps(parameterEvidence.policyAssessments()));
    return output;
  }

  /**
   * Resolution is checked before origin. A resolved value from CATALOG_DEFAULT becomes
   * runtime-default, and any other resolved value becomes resolved. An unresolved value from
   * EXTERNAL_INPUT or ENVIRONMENT becomes external-boundary, and every remaining case becomes
   * unresolved.
   */
  private static String evidenceKind(ParameterEvidence parameterEvidence) {
    if (parameterEvidence.resolution() == ParameterResolution.RESOLVED) {
      return parameterEvidence.origin() == ParameterOrigin.CATALOG_DEFAULT ? "runtime-default" : "resolved";
    }
    if (parameterEvidence.origin() == ParameterOrigin.EXTERNAL_INPUT
        || parameterEvidence.origin() == ParameterOrigin.ENVIRONMENT) {
      return "external-boundary";
    }
    return "unresolved";
  }

  /**
   * Each flow step keeps its position in the path and becomes a map of role, file, line and
   * content.
   */
  private static List<Map<String, Object>> flowPathMaps(List<ParameterFlowStep> steps) {
    return steps.stream()
        .map(step -> {
          Map<String, Object> stepMap = new LinkedHashMap<>();
          stepMap.put("role", step.role());
          stepMap.put("file", step.file());
          stepMap.put("line", step.line());
          stepMap.put("content", step.content());
          return stepMap;
        })
        .collect(Collectors.toList());
  }

  private static List<Map<String, Object>> policyFindingMaps(List<ParameterPolicyAssessment> policies) {
    return policies.stream()
        .map(policy -> {
          Map<String, Object> output = new LinkedHashMap<>();
          output.put("ruleId", policy.ruleId());
          // The boolean pass flag is rendered as the text PASSED or FAILED.
          output.put("status", policy.passed() ? "PASSED" : "FAILED");
          output.put("actualValue", policy.actualValue());
          output.put("expected", policy.expected());
          output.put("message", policy.message());
          output.put("remediation", policy.remediation());
          return output;
        })
        .collect(Collectors.toList());
  }
}
