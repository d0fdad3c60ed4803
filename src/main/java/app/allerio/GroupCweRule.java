/*
 * Contract for rules that judge a whole operation group and return CWE assessments.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

public interface GroupCweRule {

    List<CweAssessment> assessGroup(CryptoOperationGroup group);
}
