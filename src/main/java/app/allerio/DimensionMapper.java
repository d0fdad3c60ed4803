/*
 * Maps findings and operation groups to lists of assessment dimensions, delegating each item to
 * one shared FindingAssessor and keying results by finding or by group id. LinkedHashMap keeps the
 * input order in both results.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DimensionMapper {
  private final FindingAssessor dimensionFactory = new FindingAssessor();

  public final Map<CryptoFinding, List<AssessmentDimension>> mapFindingDimensions(List<CryptoFinding> findings) {
    Map<CryptoFinding, List<AssessmentDimension>> dimensionsByFinding = new LinkedHashMap<CryptoFinding, List<AssessmentDimension>>();
    for(CryptoFinding finding : findings) {
      dimensionsByFinding.put(finding, dimensionFactory.assessFinding(finding));
    }
    return dimensionsByFinding;
  }

  public final Map<String, List<AssessmentDimension>> mapGroupDimensions(List<CryptoOperationGroup> groups) {
    Map<String, List<AssessmentDimension>> dimensionsByGroup = new LinkedHashMap<String, List<AssessmentDimension>>();
    for(CryptoOperationGroup group : groups) {
      // An empty group fails the whole call before it is assessed, so no partial map is returned.
      if (group.findings().isEmpty()) {
        throw new IllegalArgumentException("Operation group has no findings: " + group.groupId());
      }
      // putIfAbsent keeps the first group's dimensions and returns them when an id repeats, which
      // triggers the exception below; assessGroup still runs for the repeated group first.
      List<AssessmentDimension> previous = dimensionsByGroup.putIfAbsent(group.groupId(),
          dimensionFactory.assessGroup(group));
      if (previous != null) {
        throw new IllegalArgumentException("Duplicate operation group identity: " + group.groupId());
      }
    }
    return dimensionsByGroup;
  }
}
