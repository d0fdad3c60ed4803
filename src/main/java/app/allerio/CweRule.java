/*
 * Contract for rules that judge a single finding against its resolved algorithm metadata and
 * return CWE assessments.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;

public interface CweRule {

    List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata);
}
