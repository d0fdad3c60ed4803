/*
 * Processes groups one at a time, in input order, and returns an unmodifiable list of updated
 * groups. Only the group assessment is replaced; the rest of each group is carried over through
 * withGroupAssessment. The merged finding is classified on its own. Only its quantum risk and
 * manual-assessment reasons flow back into the group.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;

import java.util.ArrayList;
import java.util.List;

/**
 * Assesses grouped crypto findings using the group-level merged evidence.
 *
 * <p>Each group is projected to a single finding by {@link GroupFindingMerger} and
 * classified. The group's {@code quantumRisk} becomes the higher of the classifier's
 * verdict and the highest member finding risk; {@code manualAssessmentReasons} are the
 * group's existing reasons plus any new ones raised by the classification.</p>
 */
public final class GroupRiskAssessor {

    private final QuantumRiskClassifier classifier;
    /**
     * GroupFindingMerger has no fields, and merge is static, so this instance carries no state.
     */
    private final GroupFindingMerger merger = new GroupFindingMerger();

    public GroupRiskAssessor(AlgorithmReferenceCatalog algorithmCatalog) {
        this.classifier = new QuantumRiskClassifier(algorithmCatalog);
    }

    public List<CryptoOperationGroup> assessRisk(List<CryptoOperationGroup> groups) {
        List<CryptoOperationGroup> assessed = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            assessed.add(assessGroup(group));
        }
        return List.copyOf(assessed);
    }

    private CryptoOperationGroup assessGroup(CryptoOperationGroup group) {
        CryptoFinding representative = merger.merge(group);
        // classifyAll receives a one-element list and the first result is read, so the classifier
        // must return a result for its single input.
        CryptoFinding evaluated = classifier.classifyAll(List.of(representative)).get(0);

        // Existing reasons come first; a new reason is appended only if it is not already present.
        List<String> manualReasons = new ArrayList<>(group.groupAssessment().manualAssessmentReasons());
        for (String reason : evaluated.manualAssessmentReasons()) {
            if (!manualReasons.contains(reason)) {
                manualReasons.add(reason);
            }
        }

        // Example: the classifier says MEDIUM and a member is HIGH, so the group gets HIGH. The
        // group risk never falls below its riskiest member. On equal rank the classifier's value
        // is kept.
        QuantumRisk combinedRisk = maxRisk(evaluated.quantumRisk(), highestFindingRisk(group));

        // The manual-assessment flag is derived from the merged list, so it is true exactly when
        // at least one reason exists.
        CryptoOperationGroupAssessment updatedAssessment = group.groupAssessment()
                .withQuantumRisk(combinedRisk)
                .withManualAssessment(!manualReasons.isEmpty(), manualReasons);

        return group.withGroupAssessment(updatedAssessment);
    }

    private static QuantumRisk highestFindingRisk(CryptoOperationGroup group) {
        // Starts at UNKNOWN, rank 0, so a group whose members all have UNKNOWN or unranked risk
        // yields UNKNOWN.
        QuantumRisk highest = QuantumRisk.UNKNOWN;
        for (CryptoFinding finding : group.findings()) {
            highest = maxRisk(highest, finding.quantumRisk());
        }
        return highest;
    }

    private static QuantumRisk maxRisk(QuantumRisk current, QuantumRisk candidate) {
        return riskRank(candidate) > riskRank(current) ? candidate : current;
    }

    private static int riskRank(QuantumRisk risk) {
        if (risk == QuantumRisk.CRITICAL) return 4;
        if (risk == QuantumRisk.HIGH) return 3;
        if (risk == QuantumRisk.MEDIUM) return 2;
        if (risk == QuantumRisk.LOW) return 1;
        return 0;
    }
}
