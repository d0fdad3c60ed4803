/*
 * Attaches a FIPS source assessment to each operation group. A group's findings are merged into
 * one finding and assessed through FipsSourceAssessor. Groups with conflicting parameter evidence,
 * or with more than one known operation, instead get a fixed status and explanation, which still
 * carries the matched operation and algorithm from the normal assessment. The result is written
 * into the group's assessment block, and an evidence gap also turns manual assessment on.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class FipsGroupAssessor {
    /**
     * Supplies the assessment name, standard and disclaimer when building the override
     * assessments.
     */
    private final FipsSourceAssessmentMetadata metadata;
    private final FipsSourceAssessor assessor;
    private final GroupFindingMerger findingMerger = new GroupFindingMerger();

    public FipsGroupAssessor(FipsSourceAssessmentMetadata metadata) {
        this.metadata = metadata;
        this.assessor = new FipsSourceAssessor(metadata);
    }

    public final List<CryptoOperationGroup> assessFipsGroups(List<CryptoOperationGroup> groups) {
        List<CryptoOperationGroup> out = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            out.add(assessGroup(group));
        }
        return List.copyOf(out);
    }

    private CryptoOperationGroup assessGroup(CryptoOperationGroup group) {
        // Conflicts are checked first, so a group that has both conflicts and several operations
        // is reported as an evidence gap rather than as not assessed.
        if (group.groupEvidence().hasConflicts()) {
            String params = group.groupEvidence().conflicts().stream()
                    .map(CryptoOperationGroupConflict::parameterName)
                    .distinct()
                    .collect(Collectors.joining(", "));
            return buildAssessedGroup(group, FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP,
                    "Cannot complete the FIPS review because these settings are unresolved or inconsistent: " + params + ".",
                    "Confirm the effective settings and key properties from the configuration or provider; do not disclose secret key material.");
        }
        // UNKNOWN operations are ignored: one known operation plus UNKNOWN counts as one and
        // passes on, while two different known operations count as two.
        if (group.findings().stream()
                .map(CryptoFinding::fipsOperation)
                .filter(o -> o != FipsOperation.UNKNOWN)
                .distinct()
                .count() > 1) {
            return buildAssessedGroup(group, FipsSourceAssessmentStatus.NOT_ASSESSED,
                    "This group includes more than one cryptographic action. A single FIPS conclusion would be misleading.",
                    "Review the encryption, decryption, signing, verification or key-generation actions separately.");
        }
        return attachAssessment(group, assessor.assess(findingMerger.merge(group)));
    }

    private CryptoOperationGroup buildAssessedGroup(CryptoOperationGroup group, FipsSourceAssessmentStatus status,
            String reason, String nextAction) {
        // The normal assessment still runs here only to carry its matched operation and algorithm
        // into the override; its status and texts are discarded.
        FipsSourceAssessment base = assessor.assess(findingMerger.merge(group));
        // The reason text is repeated in the basis list after a Result line, and nextAction
        // appears both as a one-item list and on its own.
        FipsSourceAssessment assessment = new FipsSourceAssessment(status, metadata.assessmentName(),
                metadata.standard(), metadata.disclaimer(), reason,
                List.of("Result: " + status.displayLabel(), reason), List.of(nextAction), List.of(), nextAction,
                "", "", "", base.matchedOperation(), base.matchedAlgorithm(), "", "", "");
        // Only the multiple-operation path produces NOT_ASSESSED here, so that reason code is set
        // without checking any further condition.
        if (status == FipsSourceAssessmentStatus.NOT_ASSESSED) {
            assessment = assessment.withNotAssessedReason(FipsNotAssessedReason.MULTIPLE_OPERATIONS);
        }
        return attachAssessment(group, assessment);
    }

    private static CryptoOperationGroup attachAssessment(CryptoOperationGroup group, FipsSourceAssessment assessment) {
        CryptoOperationGroupAssessment assessmentBlock = group.groupAssessment().withFipsSourceAssessment(assessment);
        // An evidence gap adds its reason to the manual-assessment reasons once, skipping it if
        // already listed, and sets the manual-assessment flag.
        if (assessment.status() == FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP) {
            List<String> reasons = new ArrayList<>(assessmentBlock.manualAssessmentReasons());
            if (!reasons.contains(assessment.reason())) {
                reasons.add(assessment.reason());
            }
            assessmentBlock = assessmentBlock.withManualAssessment(true, reasons);
        }
        return group.withGroupAssessment(assessmentBlock);
    }
}
