/*
 * Rejects null lists or null elements, then hands unmodifiable copies of the findings and groups
 * to the FindingPropagator and returns its result as is. Because copies are passed, later changes
 * to the caller's lists cannot affect propagation.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;

import java.util.List;
import java.util.Objects;

public final class CryptoOperationGroupPropagationService {

    private final FindingPropagator propagator;

    public CryptoOperationGroupPropagationService(FindingPropagator propagator) {
        this.propagator = Objects.requireNonNull(propagator);
    }

    public final CryptoOperationGroupPropagationResult propagate(List<CryptoFinding> findings, List<CryptoOperationGroup> groups) {
        return propagator.propagate(
                List.copyOf(Objects.requireNonNull(findings)),
                List.copyOf(Objects.requireNonNull(groups))
        );
    }

}
