/*
 * Maps each generated report artifact to a two-entry map holding its name and its path as text, in
 * the order of the list.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ReportArtifactMapper {
  public static List<Map<String, Object>> artifactSummaries(List<GeneratedReportArtifact> artifacts) {
    return artifacts.stream()
        .map(artifact -> Map.<String, Object>of("name", artifact.name(), "path", artifact.path().toString()))
        .collect(Collectors.toList());
  }
}
