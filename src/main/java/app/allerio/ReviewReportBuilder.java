/*
 * Turns each CryptoOperationGroup into an insertion-ordered map ready for serialization, one per
 * group, in input order. For every group it writes identity and location, an intent and category
 * (construct first, operation otherwise), evidence with conflicts, a parameter table merged from
 * group and finding evidence, summary and risk blocks, a full assessment block, and one numbered
 * step per finding. Derived values come from static helpers in CryptoGroupSummaries,
 * OperationIntents, RiskSignalDescriber and the other mappers, while per-group review text comes
 * from the CryptoReviewAnalysis looked up by groupId. collectCwes and collectRiskSignals are
 * called again for each block, so each block holds its own fresh list.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Converts crypto operation groups and their findings into serializable report maps.
 */
public final class ReviewReportBuilder {

    private final FindingSummaryBuilder riskReporter;
    private final OperationIntents intentLabels;
    private final RiskSignalDescriber signalReporter;
    private final CryptoGroupSummaries groupSummaries;
    private final FipsAssessmentMapper fipsReporter;
    private final ParameterEvidenceFormatter parameterReporter;
    private final FunctionMetadataMapper functionReporter;
    private final CryptoAssetPropertiesBuilder inventory;
    private final ReviewSummaryBuilder assessmentRequirements = new ReviewSummaryBuilder();

    public ReviewReportBuilder(
            FindingSummaryBuilder riskReporter,
            OperationIntents intentLabels,
            RiskSignalDescriber signalReporter,
            CryptoGroupSummaries groupSummaries,
            FipsAssessmentMapper fipsReporter,
            ParameterEvidenceFormatter parameterReporter,
            FunctionMetadataMapper functionReporter,
            CryptoAssetPropertiesBuilder inventory
    ) {
        this.riskReporter = riskReporter;
        this.intentLabels = intentLabels;
        this.signalReporter = signalReporter;
        this.groupSummaries = groupSummaries;
        this.fipsReporter = fipsReporter;
        this.parameterReporter = parameterReporter;
        this.functionReporter = functionReporter;
        this.inventory = inventory;
    }

    /**
     * Each group must have at least one finding, and assessments.guidance must return a review for
     * every groupId, because both are used directly. includeDebugEvidence only adds each step's
     * ruleId.
     */
    public List<Map<String, Object>> buildGroupReports(
            List<CryptoOperationGroup> groups,
            boolean includeDebugEvidence,
            CryptoReviewAnalysis assessments
    ) {
        List<Map<String, Object>> serializedGroups = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            Map<String, Object> serializedGroup = new LinkedHashMap<>();
            serializedGroup.put("groupId", group.groupId());
            serializedGroup.put("file", group.file());
            serializedGroup.put("operation", group.operation().name());
            serializedGroup.put("cryptoConstruct", group.cryptoConstruct().name());
            // Sits next to the raw operation name and gives its canonical form, so differently
            // named operations can be compared.
            serializedGroup.put("unifiedOperation", CryptoOperation.canonical(group.operation()).name());
            // A construct other than NONE decides the intent, and only NONE falls back to the
            // operation's sentence. A JWT group gets the token sentence whatever its operation,
            // and PKI and CERTIFICATE share one sentence.
            serializedGroup.put(
                    "intent",
                    group.cryptoConstruct() != CryptoConstruct.NONE
                            ? switch (group.cryptoConstruct()) {
                                case PROTOCOL -> "Configure or use a cryptographic protocol";
                                case JWT -> "Create, verify, encrypt, decrypt, or parse token security data";
                                case PKI, CERTIFICATE -> "Create, inspect, validate, or store PKI material";
                                case SERIALIZATION -> "Encode, decode, import, or export cryptographic material";
                                case PADDING -> "Configure or process cryptographic padding";
                                default -> "Construct intent is not known from current scanner evidence";
                            }
                            : OperationIntents.intentDescription(group.operation())
            );
            // Same precedence as intent: constructs map to PKI, PROTOCOL or SUPPORTING_CONSTRUCT,
            // and NONE uses the operation family.
            serializedGroup.put(
                    "category",
                    group.cryptoConstruct() != CryptoConstruct.NONE
                            ? switch (group.cryptoConstruct()) {
                                case PKI, CERTIFICATE -> "PKI";
                                case PROTOCOL, JWT -> "PROTOCOL";
                                case SERIALIZATION, PADDING -> "SUPPORTING_CONSTRUCT";
                                default -> "OTHER";
                            }
                            : OperationIntents.operationFamily(group.operation())
            );
            serializedGroup.put("objectName", group.objectName());
            serializedGroup.put("objectScope", group.objectScope());
            serializedGroup.put("objectType", group.objectType());
            // The group's first and last source line, as found by the scanner.
            serializedGroup.put("lineRange", Map.of(
                    "start", group.startLine(),
                    "end", group.endLine()
            ));
            serializedGroup.put("tracedParameters", group.tracedParameters());
            // groupEvidence repeats the group's resolved parameters and lists each conflict with
            // its values, finding references and reason; conflictCount equals the list's size.
            Map<String, Object> evidence = new LinkedHashMap<>();
            evidence.put("resolvedParameters",
                    ParameterEvidenceFormatter.toEvidenceList(group.groupEvidence().resolvedParameters()));
            evidence.put("conflictCount", group.groupEvidence().conflicts().size());
            List<Map<String, Object>> conflictItems = new ArrayList<>();
            for (CryptoOperationGroupConflict conflict : group.groupEvidence().conflicts()) {
                Map<String, Object> conflictItem = new LinkedHashMap<>();
                conflictItem.put("parameterName", conflict.parameterName());
                conflictItem.put("conflictingValues", conflict.conflictingValues());
                conflictItem.put("findingReferences", conflict.findingReferences());
                conflictItem.put("reason", conflict.reason());
                conflictItems.add(conflictItem);
            }
            evidence.put("conflicts", conflictItems);
            serializedGroup.put("groupEvidence", evidence);
            // Group-level resolved parameters go in first, then each finding's in order. Group key
            // spellings are kept, and a later entry replaces an equivalent one only when its
            // evidence scores strictly higher.
            Map<String, ParameterEvidence> mergedParameters = new LinkedHashMap<>();
            mergeParameters(mergedParameters, group.groupEvidence().resolvedParameters());
            for (CryptoFinding finding : group.findings()) {
                mergeParameters(mergedParameters, finding.parameterEvidence());
            }
            serializedGroup.put("parameterDetails", ParameterEvidenceFormatter.toEvidenceList(mergedParameters));
            serializedGroup.put("algorithmInventory", inventory.buildFromGroup(group));
            // Top-level riskSignals and antiPatterns use only group.riskSignals(), while the risk
            // and assessment blocks use collectRiskSignals, which also appends group-assessment
            // signals.
            serializedGroup.put("riskSignals", RiskSignalDescriber.allSignalNames(group.riskSignals()));

            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("findingCount", group.findings().size());
            // stepCount always equals findingCount because exactly one step is emitted per finding
            // below.
            summary.put("stepCount", group.findings().size());
            summary.put("manualAssessmentCount", CryptoGroupSummaries.countManualAssessments(group.findings()));
            summary.put("highestQuantumRisk", CryptoGroupSummaries.highestQuantumRisk(group));
            summary.put("fipsSourceAssessment", groupSummaries.fipsSummary(group));
            summary.put("cwes", CryptoGroupSummaries.collectCwes(group));
            serializedGroup.put("summary", summary);
            Map<String, Object> risk = new LinkedHashMap<>();
            risk.put("quantumRisk", CryptoGroupSummaries.highestQuantumRisk(group));
            risk.put("riskSignals", RiskSignalDescriber.allSignalNames(CryptoGroupSummaries.collectRiskSignals(group)));
            risk.put("cwes", CryptoGroupSummaries.collectCwes(group));
            serializedGroup.put("risk", risk);
            serializedGroup.put("antiPatterns", RiskSignalDescriber.antiPatternSignalNames(group.riskSignals()));

            // The guidance looked up by groupId feeds manualReview here; the same lookup is
            // repeated next for the assessment block.
            serializedGroup.put("manualAssessment", CryptoGroupSummaries.buildRequirementSummary(group));
            serializedGroup.put("manualReview",
                    CryptoGroupSummaries.buildManualReview(group, assessments.guidance(group.groupId())));
            OperationGroupReview assessment = assessments.guidance(group.groupId());
            // The representative is the first finding with the highest riskRank; strict > keeps
            // the earliest on ties, so risks HIGH, CRITICAL, CRITICAL pick the second finding.
            // get(0) throws IndexOutOfBoundsException on an empty findings list.
            CryptoFinding representativeFinding = group.findings().get(0);
            for (CryptoFinding finding : group.findings()) {
                if (CryptoGroupSummaries.riskRank(finding.quantumRisk().name())
                        > CryptoGroupSummaries.riskRank(representativeFinding.quantumRisk().name())) {
                    representativeFinding = finding;
                }
            }
            Map<String, Object> assessmentReport = new LinkedHashMap<>();
            Map<String, Object> quantumVulnerability = new LinkedHashMap<>();
            quantumVulnerability.put("level", CryptoGroupSummaries.highestQuantumRisk(group));
            // The category is classified from the group's highest risk, parsed back to the enum,
            // together with the effective metadata: group-level if present, else the
            // representative finding's.
            quantumVulnerability.put("category", QuantumRiskLabels.classify(
                    CryptoGroupSummaries.parseQuantumRisk(CryptoGroupSummaries.highestQuantumRisk(group)),
                    CryptoGroupSummaries.effectiveMetadata(group, representativeFinding)
            ));
            // This reads the category stored just above, so that put must come first, and classify
            // must return a String for the cast.
            quantumVulnerability.put("categoryLabel",
                    QuantumRiskLabels.displayLabel((String) quantumVulnerability.get("category")));
            quantumVulnerability.put("reason", QuantumRiskLabels.explain(
                    CryptoGroupSummaries.parseQuantumRisk(CryptoGroupSummaries.highestQuantumRisk(group)),
                    CryptoGroupSummaries.effectiveMetadata(group, representativeFinding)
            ));
            // Metadata may be null here; impact then becomes an empty string and pqcAlternatives
            // an empty list.
            AlgorithmMetadata metadata = CryptoGroupSummaries.effectiveMetadata(group, representativeFinding);
            quantumVulnerability.put("impact", metadata != null ? metadata.quantumImpact() : "");
            quantumVulnerability.put("pqcAlternatives", metadata != null ? metadata.pqcAlternatives() : List.of());
            assessmentReport.put("quantumVulnerability", quantumVulnerability);
            assessmentReport.put("fipsSourceAssessment", groupSummaries.fipsSummary(group));
            assessmentReport.put("quantumClassification", QuantumRiskLabels.statusLabel(
                    CryptoGroupSummaries.parseQuantumRisk(CryptoGroupSummaries.highestQuantumRisk(group)),
                    CryptoGroupSummaries.effectiveMetadata(group, representativeFinding)
            ));
            assessmentReport.put("secureCodingClassification", assessment.secureCodingClassification);
            // Confidence is taken from the representative finding alone, not aggregated over the
            // group.
            assessmentReport.put("confidence", representativeFinding.confidence().name());
            assessmentReport.put("assessmentSummary", assessment.assessmentSummary);
            assessmentReport.put("assessmentBasis", assessment.assessmentBasis);
            assessmentReport.put("knownContext", assessment.knownContext);
            assessmentReport.put("missingContext", assessment.missingContext);
            assessmentReport.put("manualReviewQuestions", assessment.manualReviewQuestions);
            assessmentReport.put("riskSignals", RiskSignalDescriber.allSignalNames(CryptoGroupSummaries.collectRiskSignals(group)));
            assessmentReport.put("cwes", CryptoGroupSummaries.collectCwes(group));
            assessmentReport.put("antiPatterns",
                    RiskSignalDescriber.antiPatternSignalNames(CryptoGroupSummaries.collectRiskSignals(group)));
            assessmentReport.put("manualAssessment", CryptoGroupSummaries.buildRequirementSummary(group));
            assessmentReport.put("manualReview", CryptoGroupSummaries.buildManualReview(group, assessment));
            assessmentReport.put("remediationDirection", assessment.remediationDirection);
            assessmentReport.put("developerChecks", assessment.developerChecks);
            assessmentReport.put("codeImprovement", assessment.codeImprovement);
            assessmentReport.put("migrationDependencies", assessment.migrationDependencies);
            assessmentReport.put("developerAction", assessment.developerAction);
            serializedGroup.put("assessment", assessmentReport);
            // This local hides the field of the same name. It holds the per-group requirement data
            // from assessments.group, which is written as is and also summarized by
            // ReviewSummaryBuilder.
            var assessmentRequirements =
                    assessments.group(group.groupId());
            serializedGroup.put("assessmentDimensions", assessmentRequirements);
            serializedGroup.put(
                    "assessmentRequirementsSummary",
                    ReviewSummaryBuilder.buildSummary(assessmentRequirements)
            );

            List<Map<String, Object>> steps = new ArrayList<>();
            // Steps follow findings order and are numbered from 1.
            int stepNumber = 1;
            for (CryptoFinding finding : group.findings()) {
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("stepNumber", stepNumber++);
                if (includeDebugEvidence) {
                    step.put("ruleId", finding.ruleId());
                }
                step.put("line", finding.line());
                step.put("operation", finding.operation().name());
                step.put("cryptoConstruct", finding.cryptoConstruct().name());
                step.put("fipsUsage", Map.of(
                        "operation", finding.fipsOperation().name(),
                        "purpose", finding.fipsPurpose().name()
                ));
                step.put("functionMetadata", FunctionMetadataMapper.functionMetadataMap(finding));
                // Map.of rejects nulls, so a null snippet is written as an empty one.
                step.put("evidence", Map.of("snippet", Objects.toString(finding.codeSnippet(), "")));
                step.put("parameters", finding.parameters());
                step.put("parameterSummary", ParameterEvidenceFormatter.summarizeResolution(finding));
                step.put("parameterDetails", ParameterEvidenceFormatter.toEvidenceList(finding.parameterEvidence()));
                // Risk, FIPS and manual-assessment data here are the finding's own, unlike the
                // group-level blocks above.
                step.put("risk", FindingSummaryBuilder.riskSummary(finding));
                step.put("fipsSourceAssessment", FipsAssessmentMapper.toFipsSourceMap(finding));
                step.put("manualAssessment", Map.of(
                        "required", finding.manualAssessmentRequired(),
                        "reasons", finding.manualAssessmentReasons()
                ));
                steps.add(step);
            }
            serializedGroup.put("steps", steps);
            serializedGroups.add(serializedGroup);
        }
        return serializedGroups;
    }

    /**
     * Merges by a key that ignores case and surrounding whitespace. A new key is added as given.
     * For an equivalent key, the stored spelling stays and its value is replaced only on a
     * strictly higher score, so ties keep the earlier entry. If the target has KeySize scoring 320
     * and the incoming entry " keysize " scores 443, KeySize then maps to the incoming evidence.
     */
    private static void mergeParameters(
            Map<String, ParameterEvidence> target,
            Map<String, ParameterEvidence> incoming
    ) {
        for (Map.Entry<String, ParameterEvidence> entry : incoming.entrySet()) {
            String existingKey = findEquivalentKey(target, entry.getKey());
            if (existingKey == null) {
                target.put(entry.getKey(), entry.getValue());
                continue;
            }
            ParameterEvidence candidate = entry.getValue();
            ParameterEvidence current = target.get(existingKey);
            if (evidenceScore(candidate) > evidenceScore(current)) {
                target.put(existingKey, candidate);
            }
        }
    }

    /**
     * Scans linearly and returns the first stored key whose normalized form matches, or null. The
     * cost therefore grows with map size for each incoming entry.
     */
    private static String findEquivalentKey(Map<String, ParameterEvidence> values, String key) {
        String normalized = normalizeKey(key);
        for (String existing : values.keySet()) {
            if (normalizeKey(existing).equals(normalized)) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Resolution dominates confidence, and confidence dominates the two flags. The lower parts add
     * at most 40 + 3, below one resolution step of 100, and the flags add at most 3, below one
     * confidence step of 10. RESOLVED, HIGH, a non-empty flowPath and an expression score
     * 400+40+2+1=443; DYNAMIC_OR_UNRESOLVED with the same rest scores 343. flowPath and
     * detectedExpression must be non-null.
     */
    private static int evidenceScore(ParameterEvidence evidence) {
        return resolutionRank(evidence) * 100
                + confidenceRank(evidence) * 10
                + (evidence.flowPath().isEmpty() ? 0 : 2)
                + (evidence.detectedExpression().isBlank() ? 0 : 1);
    }

    /**
     * Any resolution state other than the three named ones ranks lowest, at 1.
     */
    private static int resolutionRank(ParameterEvidence evidence) {
        return switch (evidence.resolution()) {
            case RESOLVED -> 4;
            case DYNAMIC_OR_UNRESOLVED -> 3;
            case MISSING -> 2;
            default -> 1;
        };
    }

    /**
     * Unlisted confidence values rank 1, below LOW.
     */
    private static int confidenceRank(ParameterEvidence evidence) {
        return switch (evidence.confidence()) {
            case HIGH -> 4;
            case MEDIUM -> 3;
            case LOW -> 2;
            default -> 1;
        };
    }

    /**
     * Trims and lowercases with Locale.ROOT so matching does not depend on the default locale; "
     * KeySize " becomes "keysize".
     */
    private static String normalizeKey(String key) {
        return key.trim().toLowerCase(Locale.ROOT);
    }
}
