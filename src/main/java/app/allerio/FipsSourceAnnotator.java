/*
 * Attaches a FIPS source assessment to each finding, judging it together with the group the index
 * finds for it among the whole input list.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Adds source-backed FIPS assessment metadata to structured findings. */
public final class FipsSourceAnnotator {

    private final FipsSourceAssessor checker;

    /**
     * The source must be an H2FipsSourceAssessmentLoader; its metadata is read once here and held
     * by the assessor for all later calls.
     */
    public FipsSourceAnnotator(FipsMetadataSource dataSource) {
        FipsSourceAssessmentMetadata metadata =
                ((H2FipsSourceAssessmentLoader) Objects.requireNonNull(dataSource)).fipsMetadata();
        this.checker = new FipsSourceAssessor(metadata);
    }

    public List<CryptoFinding> annotateFipsSource(List<CryptoFinding> findings) {
        List<CryptoFinding> annotated = new ArrayList<>();
        // The index covers the full list before the loop starts, so a finding's group can include
        // findings later in the list; the result keeps input order and is unmodifiable.
        FindingGroupIndex index = new FindingGroupIndex(findings);
        for (CryptoFinding finding : findings) {
            FipsSourceAssessment assessment = checker.assessWithFindings(
                    finding, index.findGroup(finding));
            annotated.add(finding.withFipsSourceAssessment(assessment));
        }
        return List.copyOf(annotated);
    }
}
