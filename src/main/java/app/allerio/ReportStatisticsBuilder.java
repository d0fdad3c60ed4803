/*
 * Builds the metadata and statistics sections of a report from a ReportGenerationInput. Statistics
 * mix counts read directly from the scan result and the analysis statistics with counts computed
 * here over operation groups and crypto findings. The algorithm inventory summary runs the held
 * inventory builder over each group and tallies the resulting maps. aggregateInventories tallies
 * inventory maps already embedded in evidence entries in the same way. The scanner version and the
 * inventory builder are the only state.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ReportStatisticsBuilder {
  /**
   * Set to unknown by the no-argument constructor; null is rejected when the object is built.
   */
  private final String scannerVersion;
  private final CryptoAssetPropertiesBuilder inventoryBuilder =
      new CryptoAssetPropertiesBuilder();

  public ReportStatisticsBuilder() {
    this("unknown");
  }

  public ReportStatisticsBuilder(String scannerVersion) {
    this.scannerVersion = Objects.requireNonNull(scannerVersion);
  }

  public final Map<String, Object> buildMetadata(ReportGenerationInput input) {
    Map<String, Object> output = new LinkedHashMap<>();
    // reportVersion and aiAnalytics are constants that do not depend on the input.
    output.put("reportVersion", "0.1.0");
    output.put("generatedAt", input.generatedAt().toString());
    output.put("projectName", input.projectName());
    output.put("projectVersion", input.projectVersion());
    output.put("scannerVersion", scannerVersion);
    output.put("aiAnalytics", "skipped");
    return output;
  }

  public final Map<String, Object> buildStatistics(ReportGenerationInput input) {
    Map<String, Object> output = new LinkedHashMap<>();
    // totalFindings is taken from the crypto function total, while the raw finding total is
    // reported separately as rawFindingCount.
    output.put("totalFindings", input.scanResult().getTotalCryptoFunctions());
    output.put("rawFindingCount", input.scanResult().getTotalFindings());
    output.put("totalGroups", input.scanResult().getTotalGroups());
    // The scannedFileCount key appears only when the scan result supplies a count; otherwise
    // nothing is added.
    output.putAll(scannedFileCount(input));
    output.put("criticalVulnerabilities", input.analysisStatistics().getCriticalCount());
    output.put("highVulnerabilities", input.analysisStatistics().getHighCount());
    // Critical and high counts come from dedicated getters, while medium, low and unknown are
    // looked up in the per-risk map and default to 0 when a risk is absent.
    output.put("mediumVulnerabilities", countByRisk(input, QuantumRisk.MEDIUM));
    output.put("lowVulnerabilities", countByRisk(input, QuantumRisk.LOW));
    output.put("unknownVulnerabilities", countByRisk(input, QuantumRisk.UNKNOWN));
    output.put("highConfidenceFindings", input.analysisStatistics().getHighConfidenceCount());
    output.put("uniqueCwes", input.analysisStatistics().getUniqueCweCount());
    output.put("manualAssessmentCount", input.cryptoFindingAssessment().manualAssessmentCount());
    // A group is counted once if it has evidence conflicts, or has a non-empty assessment that
    // requires manual assessment, or contains any finding that requires it. Because && binds
    // tighter than ||, the EMPTY check guards only the group-assessment test.
    output.put("groupManualReviewCount", (int) input.scanResult().groups()
        .stream()
        .filter(group -> group.groupEvidence().hasConflicts()
            || !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                && group.groupAssessment().manualAssessmentRequired()
            || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired))
        .count());
    output.put("groupsWithEvidenceConflicts", (int) input.scanResult().groups()
        .stream()
        .filter(group -> group.groupEvidence().hasConflicts())
        .count());
    // A group with an EMPTY assessment and no findings counts here, since highestQuantumRisk
    // starts from UNKNOWN.
    output.put("groupsWithUnknownQuantumRisk", (int) input.scanResult().groups()
        .stream()
        .filter(group -> highestQuantumRisk(group) == QuantumRisk.UNKNOWN)
        .count());
    output.put("groupsWithHighOrCriticalQuantumRisk", (int) input.scanResult().groups()
        .stream()
        .map(ReportStatisticsBuilder::highestQuantumRisk)
        .filter(risk -> risk == QuantumRisk.CRITICAL || risk == QuantumRisk.HIGH)
        .count());
    // FIPS counts are taken over the crypto function findings rather than over groups, and
    // findings with no FIPS assessment are skipped.
    output.put("fipsSourceViolations", countFipsStatus(input, FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION));
    output.put("fipsSourceEvidenceGaps", countFipsStatus(input, FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP));
    // One inventory map is built per group, so totalAssets in the summary equals the number of
    // groups.
    List<Map<String, Object>> algorithmInventories = input.scanResult().groups()
        .stream()
        .map(inventoryBuilder::buildFromGroup)
        .collect(Collectors.toList());
    output.put("algorithmInventory", buildInventorySummary(algorithmInventories));
    return output;
  }

  public static Map<String, Object> scannedFileCount(ReportGenerationInput input) {
    Integer count = input.scanResult().scannedFileCount();
    if (count == null) {
      return Map.of();
    }
    return Map.of("scannedFileCount", count);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> aggregateInventories(List<Map<String, Object>> evidenceList) {
    List<Map<String, Object>> inventories = new ArrayList<>();
    for (Map<String, Object> item : evidenceList) {
      Object inv = item.get("algorithmInventory");
      if (inv instanceof Map) {
        inventories.add((Map<String, Object>) inv);
      }
    }
    return buildInventorySummary(inventories);
  }

  /**
   * Each inventory counts as one asset. Its asset type, primitive, algorithm family and quantum
   * category are tallied by their text form, with null tallied as unknown. Example: two
   * inventories with primitive cipher and null give primitives {cipher=1, unknown=1}.
   */
  private static Map<String, Object> buildInventorySummary(List<Map<String, Object>> inventories) {
    int totalAssets = 0;
    Map<String, Integer> assetTypeCounts = new LinkedHashMap<>();
    Map<String, Integer> primitiveCounts = new LinkedHashMap<>();
    Map<String, Integer> familyCounts = new LinkedHashMap<>();
    Map<String, Integer> functionCounts = new LinkedHashMap<>();
    Map<String, Integer> quantumCounts = new LinkedHashMap<>();
    Map<String, Integer> missingFieldCounts = new LinkedHashMap<>();

    for (Map<String, Object> inv : inventories) {
      totalAssets++;
      incrementCount(assetTypeCounts, stringOrUnknown(inv.get("assetType")));
      incrementCount(primitiveCounts, stringOrUnknown(inv.get("primitive")));
      incrementCount(familyCounts, stringOrUnknown(inv.get("algorithmFamily")));
      incrementCount(quantumCounts, stringOrUnknown(inv.get("quantumVulnerabilityCategory")));

      @SuppressWarnings("unchecked")
      Iterable<Object> functions = (Iterable<Object>) inv.get("cryptoFunctions");
      for (Object f : functions) {
        incrementCount(functionCounts, f.toString());
      }

      @SuppressWarnings("unchecked")
      Iterable<Object> missing = (Iterable<Object>) inv.get("missingFields");
      for (Object field : missing) {
        incrementCount(missingFieldCounts, field.toString());
      }
    }

    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("totalAssets", totalAssets);
    summary.put("assetTypes", assetTypeCounts);
    summary.put("primitives", primitiveCounts);
    summary.put("algorithmFamilies", familyCounts);
    summary.put("cryptoFunctions", functionCounts);
    summary.put("quantumVulnerabilityCategories", quantumCounts);
    summary.put("missingFields", missingFieldCounts);
    return summary;
  }

  /**
   * Linked maps keep keys in the order they first appear.
   */
  private static void incrementCount(Map<String, Integer> map, String key) {
    map.put(key, map.getOrDefault(key, 0) + 1);
  }

  private static String stringOrUnknown(Object value) {
    return value == null ? "unknown" : value.toString();
  }

  private static int countByRisk(
      ReportGenerationInput input, QuantumRisk quantumRisk) {
    return input.analysisStatistics().vulnerabilityCounts().getOrDefault(quantumRisk, 0);
  }

  /**
   * Uses the group assessment's highest risk when the assessment is not EMPTY. Otherwise it takes
   * the finding risk with the largest ordinal, starting from UNKNOWN, so only risks declared after
   * UNKNOWN in QuantumRisk can replace it.
   */
  private static QuantumRisk highestQuantumRisk(CryptoOperationGroup group) {
    if (!CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
      return group.groupAssessment().highestQuantumRisk();
    }
    QuantumRisk highest = QuantumRisk.UNKNOWN;
    for (CryptoFinding finding : group.findings()) {
      if (finding.quantumRisk().ordinal() > highest.ordinal()) {
        highest = finding.quantumRisk();
      }
    }
    return highest;
  }

  private static int countFipsStatus(
      ReportGenerationInput input, FipsSourceAssessmentStatus status) {
    int count = 0;
    for (CryptoFinding finding : input.scanResult().cryptoFunctions()) {
      FipsSourceAssessment assessment = finding.fipsSourceAssessment();
      if (assessment != null && assessment.status() == status) {
        count++;
      }
    }
    return count;
  }

}
