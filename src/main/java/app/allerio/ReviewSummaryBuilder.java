/*
 * Summarizes assessment dimensions into two sections. "followUps" is built from each dimension's
 * discovery follow-ups and "reviewNeeds" from its review requirements. Each section holds an
 * open-item count, a short text, a multi-line tooltip and per-dimension details. Only items whose
 * state is "OPEN" are counted or listed.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentRequirements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ReviewSummaryBuilder
{
    public static Map<String, Object> buildSummary(List<AssessmentDimension> dimensions)
    {
        return Map.of(
                "followUps", buildSection(dimensions, true),
                "reviewNeeds", buildSection(dimensions, false));
    }

    private static Map<String, Object> buildSection(List<AssessmentDimension> dimensions, boolean discoveryFollowUps)
    {
        int count = 0;
        List<String> sections = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        for (AssessmentDimension dimension : dimensions) {
            AssessmentRequirements requirement = discoveryFollowUps
                    ? dimension.discoveryFollowUps
                    : dimension.reviewRequirements;
            List<AssessmentRequirements.Item> openItems = requirement.items.stream()
                    .filter(item -> "OPEN".equals(item.state)).collect(Collectors.toList());
            // Map.of rejects null values, so each dimension needs a non-null id, label, status,
            // summary and display entry for the chosen section.
            details.add(Map.of(
                    "dimensionId", dimension.id,
                    "label", dimension.label,
                    "count", openItems.size(),
                    "status", requirement.status,
                    "text", dimension.display.get(discoveryFollowUps ? "discoveryFollowUps" : "reviewRequirements"),
                    "scopeSummary", requirement.summary,
                    "items", openItems));
            count += openItems.size();
            // The tooltip gets one header line per dimension, followed by one indented line for
            // each open item.
            sections.add(dimension.label + " [" + requirement.status + "]: " + requirement.summary);
            openItems.forEach(item -> sections.add("  " + item.informationNeeded + ": " + item.reason + " " + item.howToResolve));
        }
        String title = discoveryFollowUps ? "Follow-ups" : "Review needs";
        // The count adds up open items across all dimensions. For example, dimensions with 2 and 1
        // open items give the text "Review needs 3".
        return Map.of(
                "count", count,
                "text", title + " " + count,
                "tooltip", title + ": " + count + " open dimension requests\n" + String.join("\n\n", sections),
                "dimensions", details);
    }
}
