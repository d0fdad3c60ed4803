package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioSourceRange;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Renders results.sarif, a SARIF 2.1.0 log with one run and one result per crypto function.
 * Raw engine rule ids are not written (they are a debug option this writer does not receive); the
 * rule id is the matched catalog function's API key, or the operation when none matched.
 */
public final class SarifReportWriter {

    private final String scannerVersion;

    public SarifReportWriter(String scannerVersion) {
        this.scannerVersion = Objects.requireNonNull(scannerVersion, "scannerVersion is required");
    }

    public Map<String, Object> build(ReportGenerationInput input) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (CryptoFinding finding : input.scanResult().cryptoFunctions()) {
            results.add(result(finding));
        }
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("tool", Map.of("driver", driver()));
        run.put("results", results);

        Map<String, Object> log = new LinkedHashMap<>();
        log.put("$schema", "https://json.schemastore.org/sarif-2.1.0.json");
        log.put("version", "2.1.0");
        log.put("runs", List.of(run));
        return log;
    }

    private Map<String, Object> driver() {
        Map<String, Object> driver = new LinkedHashMap<>();
        driver.put("name", "PostQ Code Scanner");
        driver.put("version", scannerVersion);
        return driver;
    }

    private static Map<String, Object> result(CryptoFinding finding) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ruleId", ruleId(finding));
        result.put("level", level(finding));
        result.put("message", Map.of("text", message(finding)));
        result.put("locations", List.of(Map.of("physicalLocation", physicalLocation(finding))));
        return result;
    }

    private static String ruleId(CryptoFinding finding) {
        if (finding.functionMetadata() != null && !isBlank(finding.functionMetadata().apiKey())) {
            return finding.functionMetadata().apiKey();
        }
        String catalogApiKey = finding.catalogEvidence().catalogApiKey();
        return catalogApiKey.isBlank() ? operationName(finding) : catalogApiKey;
    }

    /**
     * Critical and high quantum risk are errors, low is a note; medium and unknown risk are
     * warnings, since an unknown risk still needs review.
     */
    private static String level(CryptoFinding finding) {
        return switch (finding.quantumRisk()) {
            case CRITICAL, HIGH -> "error";
            case LOW -> "note";
            case MEDIUM, UNKNOWN -> "warning";
        };
    }

    /** Titled like the crypto-functions report: "object - operation", or the bare operation. */
    private static String message(CryptoFinding finding) {
        String title = isBlank(finding.objectName())
                ? operationName(finding)
                : finding.objectName() + " - " + operationName(finding);
        String text = title + " (quantum risk: " + finding.quantumRisk().name() + ")";
        return finding.manualAssessmentRequired() ? text + "; manual review required" : text;
    }

    private static String operationName(CryptoFinding finding) {
        return finding.cryptoConstruct() == CryptoConstruct.NONE
                ? CryptoOperation.canonical(finding.operation()).name()
                : finding.cryptoConstruct().name();
    }

    /**
     * The region is left out when the line is unknown; the end line comes from a known source
     * range that does not end before the start line.
     */
    private static Map<String, Object> physicalLocation(CryptoFinding finding) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("artifactLocation", Map.of("uri", Path.of(finding.file()).toUri().toString()));
        if (finding.line() > 0) {
            Map<String, Object> region = new LinkedHashMap<>();
            region.put("startLine", finding.line());
            AlleRioSourceRange range = finding.catalogEvidence().sourceRange();
            if (range.known() && range.endLine() >= finding.line()) {
                region.put("endLine", range.endLine());
            }
            location.put("region", region);
        }
        return location;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
