/*
 * Flags CWE-916 for Spring Security calls into NoOpPasswordEncoder or
 * MessageDigestPasswordEncoder, recognised by the qualified function name in the finding's
 * metadata. assessGroup reuses assess on each finding and returns the first hit tagged with the
 * group ID.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

public final class SpringSecurityCweRule
        implements CweRule, GroupCweRule {

    @Override
    public final List<CweAssessment> assess(CryptoFinding finding,
                                            AlgorithmMetadata metadata) {
        // Findings without function metadata, or from another library, yield nothing; the library
        // comparison ignores case.
        if (finding.functionMetadata() == null
                || !"spring-security".equalsIgnoreCase(
                finding.functionMetadata().library())) {
            return List.of();
        }
        String methodName = finding.functionMetadata().name();
        // Matching is by prefix of the qualified name, so any member of either class qualifies.
        if (methodName.startsWith(
                "org.springframework.security.crypto.password."
                        + "NoOpPasswordEncoder.")
                || methodName.startsWith(
                "org.springframework.security.crypto.password."
                        + "MessageDigestPasswordEncoder")) {
            return List.of(CweAssessment.affected(
                    "CWE-916",
                    "HIGH",
                    ConfidenceScore.HIGH,
                    CweEvidenceLevel.D1_DIRECT,
                    "Spring Security legacy password encoder lacks adaptive "
                            + "password hashing.",
                    "java",
                    "Spring Security"
            ));
        }
        return List.of();
    }

    @Override
    public final List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        // Stops at the first finding that produces a result, so a group yields at most one
        // CWE-916.
        for (CryptoFinding finding : group.findings()) {
            List<CweAssessment> assessments = assess(
                    finding, finding.algorithmMetadata());
            if (!assessments.isEmpty()) {
                return List.of(assessments.get(0)
                        .withGroupId(group.groupId()));
            }
        }
        return List.of();
    }
}
