/*
 * Drops manual-assessment reasons that a group already answers by matching reason text prefixes
 * case-insensitively. Algorithm-unresolved reasons count as covered only when the group's
 * assessment carries algorithm metadata. A reason that parameter x is missing or unresolved counts
 * as covered when the group resolved x.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ManualReasonFilter {

    /**
     * Preserves the original reason order and returns a list that cannot be modified.
     */
    public static List<String> removeCoveredReasons(List<String> reasons, CryptoOperationGroup group) {
        List<String> kept = new ArrayList<>();
        for (String reason : reasons) {
            if (!isCoveredByGroup(reason, group)) {
                kept.add(reason);
            }
        }
        return List.copyOf(kept);
    }

    private static boolean isCoveredByGroup(String reason, CryptoOperationGroup group) {
        if (group.groupAssessment().algorithmMetadata() != null && isAlgorithmUnresolved(reason)) {
            return true;
        }
        for (String parameterName : group.groupEvidence().resolvedParameters().keySet()) {
            if (isParameterMissing(reason, parameterName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides the two quantum-risk prefixes, a reason that 'algorithm' or 'transformation' is
     * missing or unresolved also counts.
     */
    private static boolean isAlgorithmUnresolved(String reason) {
        String normalized = reason.toLowerCase(Locale.ROOT);
        return normalized.startsWith("quantum risk is unresolved because no algorithm or transformation")
                || normalized.startsWith("quantum risk is unresolved because explicit algorithm or transformation")
                || isParameterMissing(reason, "algorithm")
                || isParameterMissing(reason, "transformation");
    }

    /**
     * Both sides are lowercased with Locale.ROOT, so parameter "keySize" matches a reason starting
     * "Parameter 'KEYSIZE' is missing".
     */
    private static boolean isParameterMissing(String reason, String parameterName) {
        String normalized = reason.toLowerCase(Locale.ROOT);
        String lowerName = parameterName.toLowerCase(Locale.ROOT);
        return normalized.startsWith("parameter '" + lowerName + "' is missing")
                || normalized.startsWith("parameter '" + lowerName + "' is unresolved");
    }
}
