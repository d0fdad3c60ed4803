/*
 * Acts as a guarding front for GroupEvidenceResolver: rejects a null list or null elements via
 * List.copyOf, passes an unmodifiable snapshot to the resolver, and returns the resolver's result.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;
import java.util.Objects;

public final class CryptoOperationGroupFinalizationService {

    private final GroupEvidenceResolver finalizer;

    public CryptoOperationGroupFinalizationService(GroupEvidenceResolver finalizer) {
        this.finalizer = Objects.requireNonNull(finalizer);
    }

    public final List<CryptoOperationGroup> finalizeGroups(List<CryptoOperationGroup> groups) {
        return finalizer.resolve(List.copyOf(Objects.requireNonNull(groups)));
    }

}
