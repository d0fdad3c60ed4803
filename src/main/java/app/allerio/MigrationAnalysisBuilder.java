/*
 * Summarizes per-group reviews into one MigrationAnalysis. It counts remediation directions,
 * manual-review question categories, groups needing manual review, total questions, and groups
 * whose quantum-exposure dimension reads QUANTUM_BROKEN. The group count is the number of reviews,
 * and the priorities are passed straight to the result.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;
import com.evnonex.codescanner.domain.model.analysis.review.MigrationAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.MigrationPriority;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;
import com.evnonex.codescanner.domain.model.analysis.review.ReviewCount;
import com.evnonex.codescanner.domain.model.analysis.review.ReviewQuestion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MigrationAnalysisBuilder {
  public static MigrationAnalysis buildAnalysis(
      Map<String, OperationGroupReview> reviews,
      Map<String, List<AssessmentDimension>> dimensionsByGroup,
      List<MigrationPriority> priorities) {
    // TreeMaps keep both count tables sorted by name, so the ReviewCount lists come out in
    // alphabetical order whatever the review order.
    Map<String, Integer> remediationCounts = new TreeMap<String, Integer>();
    Map<String, Integer> questionCategoryCounts = new TreeMap<String, Integer>();
    int reviewQuestionCount = 0;
    int groupsWithManualReview = 0;
    int quantumBrokenCount = 0;

    for (Iterator<Map.Entry<String, OperationGroupReview>> iterator = reviews.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, OperationGroupReview> entry = iterator.next();
      OperationGroupReview review = entry.getValue();
      // merge starts a direction at 1 and adds 1 for each further review with the same direction.
      remediationCounts.merge(review.remediationDirection, 1, Integer::sum);
      // A group counts once toward manual review however many questions it has: two groups with 3
      // and 0 questions give 1 group and 3 questions.
      if (!review.manualReviewQuestions.isEmpty()) {
        groupsWithManualReview++;
      }
      for (Iterator<ReviewQuestion> questionIterator = review.manualReviewQuestions.iterator(); questionIterator.hasNext();) {
        ReviewQuestion question = questionIterator.next();
        questionCategoryCounts.merge(question.category, 1, Integer::sum);
        reviewQuestionCount++;
      }

      // Dimensions are looked up by the group id used as the review key, so the two maps are
      // expected to share keys.
      List<AssessmentDimension> dimensions = dimensionsByGroup.get(entry.getKey());
      boolean hasQuantumResult = dimensions.stream().anyMatch(dimension ->
          "QUANTUM_EXPOSURE".equals(dimension.id)
              && "QUANTUM_BROKEN".equals(dimension.result.get("code")));
      if (hasQuantumResult) {
        quantumBrokenCount++;
      }
    }

    return new MigrationAnalysis(reviews.size(), quantumBrokenCount, groupsWithManualReview,
        reviewQuestionCount, toReviewCounts(remediationCounts), toReviewCounts(questionCategoryCounts),
        priorities);
  }

  private static List<ReviewCount> toReviewCounts(Map<String, Integer> counts) {
    List<ReviewCount> list = new ArrayList<ReviewCount>();
    counts.forEach((name, count) -> list.add(new ReviewCount(name, count.intValue())));
    return list;
  }
}
