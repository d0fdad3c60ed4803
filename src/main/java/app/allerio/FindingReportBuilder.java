/*
 * Turns scanner findings into ordered report maps, one per finding, in the order of the findings
 * list. buildFindingReports first indexes every operation group by a composite key of each member
 * finding. It then walks the findings, looks up each one's group, and fills a LinkedHashMap whose
 * insertion order is the output key order. Most sections are delegated to the injected formatters
 * and mappers, while the object, quantum and manual-review sections are built inline from the
 * finding's own fields and algorithm metadata. The review analysis supplies per-finding assessment
 * dimensions, which are also reduced to a summary.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentDimension;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one report entry per finding. The group assessment is inherited
 * by each finding that belongs to an assessed operation group.
 */
public final class FindingReportBuilder {

	private final OperationIntents operationIntent;
	private final RiskSignalDescriber riskSignals;
	private final FipsAssessmentMapper fipsAssessment;
	private final ParameterEvidenceFormatter parameterFormatter;
	private final FunctionMetadataMapper functionMetadata;
	private final CryptoAssetPropertiesBuilder algorithmInventory;
	/**
	 * These two helpers are created here rather than injected, so each builder instance has its
	 * own.
	 */
	private final ReviewSummaryBuilder requirements = new ReviewSummaryBuilder();
	private final QuantumRiskLabels riskClassifier = new QuantumRiskLabels();

	public FindingReportBuilder(
		OperationIntents operationIntent,
		RiskSignalDescriber riskSignals,
		FipsAssessmentMapper fipsAssessment,
		ParameterEvidenceFormatter parameterFormatter,
		FunctionMetadataMapper functionMetadata,
		CryptoAssetPropertiesBuilder algorithmInventory) {
		this.operationIntent = operationIntent;
		this.riskSignals = riskSignals;
		this.fipsAssessment = fipsAssessment;
		this.parameterFormatter = parameterFormatter;
		this.functionMetadata = functionMetadata;
		this.algorithmInventory = algorithmInventory;
	}

	/**
	 * Returns one map per entry of findings, in the same order. Groups only add context, so a
	 * finding in no group still gets an entry. includeDebugDetails only controls whether the
	 * ruleId key is written. reviewAnalysis must be non-null because it is queried for every
	 * finding.
	 */
	public List<Map<String, Object>> buildFindingReports(List<CryptoFinding> findings,
		List<CryptoOperationGroup> groups, boolean includeDebugDetails,
		CryptoReviewAnalysis reviewAnalysis) {

		// If the same key appears in two groups, the later group overwrites the earlier one. So a
		// finding in groups G1 and G2, in that list order, is reported with G2.
		Map<String, CryptoOperationGroup> groupByFinding = new LinkedHashMap<>();
		for (CryptoOperationGroup group : groups) {
			for (CryptoFinding finding : group.findings()) {
				groupByFinding.put(findingKey(finding), group);
			}
		}

		List<Map<String, Object>> report = new ArrayList<>();
		// One counter feeds both ids, so the third finding gets crypto-function-3 and finding-3.
		// Ids follow the position in findings and change if that list is reordered.
		int functionIndex = 1;
		for (CryptoFinding finding : findings) {
			CryptoOperationGroup group = groupByFinding.get(findingKey(finding));
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("functionId", "crypto-function-" + functionIndex);
			item.put("findingId", "finding-" + functionIndex);
			// The title base is the construct name, or the canonical operation name when the
			// construct is NONE. With an object named cipher, the title becomes "cipher - " plus
			// that base. A null or blank object name leaves the base alone.
			String operationName = finding.cryptoConstruct() == CryptoConstruct.NONE
				? CryptoOperation.canonical(finding.operation()).name()
				: finding.cryptoConstruct().name();
			String objectName = nullToEmpty(finding.objectName());
			item.put("title", objectName.isBlank() ? operationName : objectName + " - " + operationName);
			if (includeDebugDetails) {
				item.put("ruleId", finding.ruleId());
			}
			item.put("file", finding.file());
			item.put("line", finding.line());
			item.put("findingKind", finding.findingKind().name());
			item.put("operation", finding.operation().name());
			item.put("cryptoConstruct", finding.cryptoConstruct().name());
			// Map.of rejects null values, so both FIPS enum values must be present here.
			item.put("fipsUsage", Map.of(
				"operation", finding.fipsOperation().name(),
				"purpose", finding.fipsPurpose().name()));
			item.put("unifiedOperation", CryptoOperation.canonical(finding.operation()).name());
			item.put("intent", operationIntent.intentDescription(finding.operation()));
			item.put("category", operationIntent.operationFamily(finding.operation()));
			item.put("object", objectMap(finding));
			item.put("functionMetadata", functionMetadataDetails(finding));
			// assessmentSource picks one of three cases. No group gives DIRECT_FINDING, a group
			// with a non-EMPTY assessment gives GROUP_PROPAGATED, and a group whose assessment
			// equals EMPTY gives DIRECT_FINDING_WITH_GROUP_CONTEXT. groupAssessmentApplied is true
			// only in the middle case.
			item.put("groupId", group == null ? null : group.groupId());
			item.put("assessmentSource", group == null
				? "DIRECT_FINDING"
				: hasGroupAssessment(group) ? "GROUP_PROPAGATED" : "DIRECT_FINDING_WITH_GROUP_CONTEXT");
			item.put("groupAssessmentApplied", hasGroupAssessment(group));
			// The snippet goes through nullToEmpty because Map.of would throw on a null value.
			item.put("invocation", Map.of("snippet", nullToEmpty(finding.codeSnippet())));
			item.put("parameterSummary", parameterFormatter.summarizeResolution(finding));
			item.put("parameters", parameterFormatter.toEvidenceList(finding.parameterEvidence()));
			item.put("algorithmInventory", algorithmInventory.buildFromFinding(finding));
			item.put("risk", riskSummary(finding));
			// If no risk signal maps to an anti-pattern name but the finding's antiPattern flag is
			// set, a generic ANTI_PATTERN_SIGNAL entry is added so the list is not empty. This
			// needs the describer to return a mutable list.
			List<String> antiPatterns = riskSignals.antiPatternSignalNames(finding.riskSignals());
			if (antiPatterns.isEmpty() && finding.antiPattern()) {
				antiPatterns.add("ANTI_PATTERN_SIGNAL");
			}
			item.put("antiPatterns", antiPatterns);
			// level and assessment carry the same risk name, and the category is computed once and
			// reused for its display label.
			Map<String, Object> quantumVulnerability = new LinkedHashMap<>();
			quantumVulnerability.put("level", finding.quantumRisk().name());
			quantumVulnerability.put("assessment", finding.quantumRisk().name());
			String category = riskClassifier.classify(finding.quantumRisk(), finding.algorithmMetadata());
			quantumVulnerability.put("category", category);
			quantumVulnerability.put("categoryLabel", riskClassifier.displayLabel(category));
			quantumVulnerability.put("classification", riskClassifier.statusLabel(finding.quantumRisk(), finding.algorithmMetadata()));
			quantumVulnerability.put("reason", riskClassifier.explain(finding.quantumRisk(), finding.algorithmMetadata()));
			// The metadata-derived keys are added only when algorithm metadata exists, and
			// algorithmDetails reads that metadata without its own null check. Without metadata
			// the section holds just the six classifier keys.
			if (finding.algorithmMetadata() != null) {
				quantumVulnerability.put("impact", finding.algorithmMetadata().quantumImpact());
				quantumVulnerability.put("affectedAlgorithm", finding.algorithmMetadata().name());
				quantumVulnerability.put("pqcAlternatives", finding.algorithmMetadata().pqcAlternatives());
				quantumVulnerability.put("algorithmDetails", algorithmDetails(finding));
			}
			item.put("quantumVulnerability", quantumVulnerability);
			item.put("fipsSourceAssessment", fipsAssessment.toFipsSourceMap(finding));
			// manualAssessment and manualReview share the same required flag and reasons.
			// manualReview also adds a status text picked from that flag.
			Map<String, Object> manualAssessment = new LinkedHashMap<>();
			manualAssessment.put("required", finding.manualAssessmentRequired());
			manualAssessment.put("reasons", finding.manualAssessmentReasons());
			item.put("manualAssessment", manualAssessment);
			Map<String, Object> manualReview = new LinkedHashMap<>();
			manualReview.put("required", finding.manualAssessmentRequired());
			manualReview.put("status", finding.manualAssessmentRequired() ? "Review required" : "No discovery follow-up required");
			manualReview.put("reasons", finding.manualAssessmentReasons());
			item.put("manualReview", manualReview);
			// The same dimension list is both written out and reduced to the requirements summary.
			List<AssessmentDimension> requirementPanel = reviewAnalysis.finding(finding);
			item.put("assessmentDimensions", requirementPanel);
			item.put("assessmentRequirementsSummary", requirements.buildSummary(requirementPanel));
			report.add(item);
			functionIndex++;
		}
		return report;
	}

	/**
	 * Starts from the shared matched-function map, which holds name, signature and arity, or only
	 * matched=false. When catalog metadata exists, it adds language, library, signatures and the
	 * grouping values nested under one grouping key, unlike the flat layout of
	 * functionMetadataMap.
	 */
	private Map<String, Object> functionMetadataDetails(CryptoFinding finding) {
		Map<String, Object> metadata = functionMetadata.matchedFunctionMap(finding);
		if (finding.functionMetadata() == null) {
			return metadata;
		}
		metadata.put("language", finding.functionMetadata().language());
		metadata.put("library", finding.functionMetadata().library());
		metadata.put("signatures", finding.functionMetadata().signatures());
		// Map.of rejects nulls, so all three grouping values must be non-null.
		metadata.put("grouping", Map.of(
			"assetType", finding.functionMetadata().grouping().assetType(),
			"lifecycleStage", finding.functionMetadata().grouping().lifecycleStage(),
			"endsOperationGroup", finding.functionMetadata().grouping().endsOperationGroup()));
		return metadata;
	}

	/**
	 * Risk section for full reports. It uses riskLevel as the key name and asks the describer for
	 * signal names, whereas FindingSummaryBuilder.riskSummary uses quantumRisk and plain enum
	 * names.
	 */
	private Map<String, Object> riskSummary(CryptoFinding finding) {
		Map<String, Object> risk = new LinkedHashMap<>();
		risk.put("riskLevel", finding.quantumRisk().name());
		risk.put("confidence", finding.confidence().name());
		risk.put("provider", finding.provider());
		risk.put("cwes", finding.cwes());
		risk.put("riskSignals", riskSignals.allSignalNames(finding.riskSignals()));
		return risk;
	}

	/**
	 * Callers must ensure the algorithm metadata is non-null. Its catalog fields are copied into a
	 * flat map in a fixed key order.
	 */
	private Map<String, Object> algorithmDetails(CryptoFinding finding) {
		AlgorithmMetadata metadata = finding.algorithmMetadata();
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("name", metadata.name());
		details.put("category", metadata.category());
		details.put("quantumRisk", metadata.quantumRisk());
		details.put("minKeySize", metadata.minKeySize());
		details.put("recommendedKeySize", metadata.recommendedKeySize());
		details.put("deprecated", metadata.deprecated());
		details.put("deprecationReason", metadata.deprecationReason());
		details.put("standards", metadata.standards());
		details.put("cweIds", metadata.cweIds());
		details.put("description", metadata.description());
		details.put("quantumImpact", metadata.quantumImpact());
		details.put("pqcAlternatives", metadata.pqcAlternatives());
		return details;
	}

	private Map<String, Object> objectMap(CryptoFinding finding) {
		Map<String, Object> object = new LinkedHashMap<>();
		object.put("name", finding.objectName());
		object.put("scope", finding.objectScope());
		object.put("type", finding.objectType());
		return object;
	}

	/**
	 * Identity key that matches a finding in findings to the same finding inside a group. It joins
	 * file, line, rule id, operation, construct and snippet with newlines, and appends the source
	 * range only when it is known. Findings that agree on all of these share one key and resolve
	 * to the same group.
	 */
	private static String findingKey(CryptoFinding finding) {
		return finding.file()
			+ "\n" + finding.line()
			+ "\n" + finding.ruleId()
			+ "\n" + finding.operation().name()
			+ "\n" + finding.cryptoConstruct().name()
			+ "\n" + nullToEmpty(finding.codeSnippet())
			+ (finding.catalogEvidence().sourceRange().known() ? "\n" + finding.catalogEvidence().sourceRange() : "");
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * A null group, or one whose assessment equals EMPTY, counts as unassessed.
	 */
	private static boolean hasGroupAssessment(CryptoOperationGroup group) {
		return group != null
			&& !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment());
	}
}
