/*
 * Produces a lighter per-finding record list than the full report, without group or review
 * context. buildFindingRecords walks the findings in order and numbers them. It delegates the
 * parameter, FIPS and function-metadata sections to the injected helpers and builds the risk
 * section with its own static method.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds one report record per finding.
 */
public final class FindingSummaryBuilder {

	private final FipsAssessmentMapper fipsAssessment;
	private final ParameterEvidenceFormatter parameterFormatter;
	private final FunctionMetadataMapper functionMetadata;

	public FindingSummaryBuilder(FipsAssessmentMapper fipsAssessment,
		ParameterEvidenceFormatter parameterFormatter,
		FunctionMetadataMapper functionMetadata) {
		this.fipsAssessment = fipsAssessment;
		this.parameterFormatter = parameterFormatter;
		this.functionMetadata = functionMetadata;
	}

	/**
	 * Returns one record per finding in input order. Ids count from 1, so the second finding gets
	 * finding-2. includeDebugDetails only adds ruleId.
	 */
	public List<Map<String, Object>> buildFindingRecords(List<CryptoFinding> findings, boolean includeDebugDetails) {
		List<Map<String, Object>> results = new ArrayList<>();
		int findingIndex = 1;
		for (CryptoFinding finding : findings) {
			Map<String, Object> record = new LinkedHashMap<>();
			record.put("findingId", "finding-" + findingIndex);
			if (includeDebugDetails) {
				record.put("ruleId", finding.ruleId());
			}
			record.put("findingKind", finding.findingKind().name());
			record.put("operation", finding.operation().name());
			record.put("cryptoConstruct", finding.cryptoConstruct().name());
			// Map.of rejects null values, so a null FIPS operation or purpose name, file or line
			// would throw here; a null snippet is written as an empty one.
			record.put("fipsUsage", Map.of(
				"operation", finding.fipsOperation().name(),
				"purpose", finding.fipsPurpose().name()));
			record.put("location", Map.of("file", finding.file(), "line", finding.line()));
			record.put("evidence", Map.of("snippet", Objects.toString(finding.codeSnippet(), "")));
			// parameters is the finding's raw parameter value, while parameterDetails is the
			// formatted evidence list.
			record.put("parameters", finding.parameters());
			record.put("parameterSummary", parameterFormatter.summarizeResolution(finding));
			record.put("parameterDetails", parameterFormatter.toEvidenceList(finding.parameterEvidence()));
			record.put("confidence", finding.confidence().name());
			record.put("risk", riskSummary(finding));
			record.put("fipsSourceAssessment", fipsAssessment.toFipsSourceMap(finding));
			Map<String, Object> object = new LinkedHashMap<>();
			object.put("name", finding.objectName());
			object.put("scope", finding.objectScope());
			object.put("type", finding.objectType());
			record.put("object", object);
			record.put("functionMetadata", functionMetadata.functionMetadataMap(finding));
			// Every record names allerio as its scanner.
			record.put("source", Map.of("scanner", "allerio"));
			results.add(record);
			findingIndex++;
		}
		return results;
	}

	/**
	 * Public and static so other code can reuse the risk map without an instance. Signal names are
	 * the enum names, in the order the signals iterate.
	 */
	public static Map<String, Object> riskSummary(CryptoFinding finding) {
		Map<String, Object> risk = new LinkedHashMap<>();
		risk.put("quantumRisk", finding.quantumRisk().name());
		risk.put("riskSignals", riskSignalNames(finding.riskSignals()));
		risk.put("cwes", finding.cwes());
		risk.put("provider", finding.provider());
		return risk;
	}

	/**
	 * Accepts any Iterable, and an empty one gives an empty list.
	 */
	private static List<String> riskSignalNames(Iterable<RiskSignal> signals) {
		List<String> names = new ArrayList<>();
		for (RiskSignal signal : signals) {
			names.add(signal.name());
		}
		return names;
	}

}
