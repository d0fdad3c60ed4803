/*
 * Gives each group a migration priority from 1 to 4 based on its quantum-exposure result and any
 * open blocking follow-ups. It then orders the priorities highest rank first, with group id
 * breaking ties.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;
import com.evnonex.codescanner.domain.model.analysis.review.MigrationPriority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class MigrationPriorityRanker {
  public final List<MigrationPriority> rankMigrationPriorities(Map<String, List<AssessmentDimension>> dimensionsByGroup) {
    List<MigrationPriority> priorities = new ArrayList<MigrationPriority>();
    dimensionsByGroup.forEach((groupId, dimensions) -> {
      // A group with no QUANTUM_EXPOSURE dimension is treated as UNKNOWN, which places it at rank
      // 3.
      String quantumCode = dimensions.stream()
          .filter(dimension -> "QUANTUM_EXPOSURE".equals(dimension.id))
          .map(dimension -> dimension.result.get("code"))
          .findFirst()
          .orElse("UNKNOWN");

      // QUANTUM_BROKEN takes rank 4 before follow-ups are checked.
      if ("QUANTUM_BROKEN".equals(quantumCode)) {
        priorities.add(new MigrationPriority(groupId, 4,
            "Quantum-vulnerable operation: review migration purpose and dependencies."));
        return;
      }
      // Any dimension with an OPEN follow-up that BLOCKS_ASSESSMENT forces rank 3, so
      // QUANTUM_WEAKENED with such a gap gets 3, not 2.
      boolean hasBlockingKnowledgeGap = dimensions.stream()
          .flatMap(dimension -> dimension.discoveryFollowUps.items.stream())
          .anyMatch(item -> "OPEN".equals(item.state) && "BLOCKS_ASSESSMENT".equals(item.effect));
      if (hasBlockingKnowledgeGap
          || "UNKNOWN".equals(quantumCode)
          || "CONTEXT_DEPENDENT".equals(quantumCode)) {
        priorities.add(new MigrationPriority(groupId, 3,
            "Resolve evidence needed to establish the applicable assessment."));
      } else if ("QUANTUM_WEAKENED".equals(quantumCode)) {
        priorities.add(new MigrationPriority(groupId, 2,
            "Review effective quantum strength and cryptographic use."));
      } else {
        priorities.add(new MigrationPriority(groupId, 1,
            "Review deployment context and separately reported security findings."));
      }
    });
    // Only the rank comparison is reversed, so group ids stay ascending: two rank-3 groups g2 and
    // g1 come out as g1 then g2.
    priorities.sort(Comparator.comparingInt((MigrationPriority priority) -> priority.rank).reversed()
        .thenComparing(priority -> priority.groupId));
    return List.copyOf(priorities);
  }
}
