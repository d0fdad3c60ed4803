/*
 * Builds the common header shared by reports: a fixed schema version string, the generation time
 * as text, and a nested scanSession map with the session id, project name and project version, in
 * that key order.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReportHeaderMapper {
  public static Map<String, Object> buildHeader(ReportGenerationInput input) {
    Map<String, Object> output = new LinkedHashMap<>();
    output.put("schemaVersion", "0.5.0");
    output.put("generatedAt", input.generatedAt().toString());
    Map<String, Object> session = new LinkedHashMap<>();
    session.put("id", input.scanSessionId());
    session.put("projectName", input.projectName());
    session.put("projectVersion", input.projectVersion());
    output.put("scanSession", session);
    return output;
  }
}
