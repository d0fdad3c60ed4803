/*
 * Wraps a finding's grouping metadata so the grouping code has one place to ask about lifecycle,
 * asset type and group-ending behaviour. When the metadata is missing, the lifecycle and
 * group-ending queries answer false. The asset type then falls back to the construct name for
 * CRYPTO_CONSTRUCT findings, or to the operation name otherwise.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.Set;

final class FindingFunctionInfo {
    /**
     * Roles that let a group count as a mergeable start in GroupMerger.
     */
    static final Set<String> groupRoles = Set.of("ROOT", "SUPPORT_PARAMETER", "KEY_MATERIAL", "CONFIGURATION");
    final CryptoFunctionGroupingMetadata metadata;
    private final FindingKind findingKind;
    private final String fallbackName;

    private FindingFunctionInfo(CryptoFunctionGroupingMetadata metadata, FindingKind findingKind, String fallbackName) {
        this.metadata = metadata;
        this.findingKind = findingKind;
        this.fallbackName = fallbackName == null ? "" : fallbackName;
    }

    static FindingFunctionInfo forFinding(CryptoFinding finding) {
        // Each call builds a new wrapper; nothing is cached between calls.
        var grouping = finding.functionMetadata() == null ? null : finding.functionMetadata().grouping();
        var fallback = finding.findingKind() == FindingKind.CRYPTO_CONSTRUCT
                ? finding.cryptoConstruct().name()
                : finding.operation().name();
        return new FindingFunctionInfo(grouping, finding.findingKind(), fallback);
    }

    final String getAssetType() {
        if (metadata == null) {
            return fallbackName;
        }
        return metadata.assetType();
    }

    /**
     * Non-ROOT functions that attach to assets report their first attachable type, so a parameter
     * finding buckets with the asset it serves; ROOT functions report their own type.
     */
    final String getPrimaryAssetType() {
        if (metadata == null) {
            return getAssetType();
        }
        var assets = metadata.canAttachToAssetTypes();
        if (!assets.isEmpty() && !"ROOT".equals(metadata.groupRole())) {
            return assets.get(0);
        }
        return getAssetType();
    }

    final boolean hasContextResetAction() {
        if (metadata == null) {
            return false;
        }
        var action = metadata.contextLifecycle().action();
        // && binds tighter than ||, so the CONFIGURE exclusion applies only to RESET_MESSAGE; NEW
        // and CLEAR reset the context in any stage.
        return "NEW".equals(action)
                || "CLEAR".equals(action)
                || "RESET_MESSAGE".equals(action) && !"CONFIGURE".equals(metadata.lifecycleStage());
    }

    final boolean endsOperationGroup() {
        return metadata != null && metadata.endsOperationGroup();
    }

    final boolean isTerminalWhenAlone() {
        return metadata != null && metadata.terminalWhenNoLaterTerminal();
    }

    final boolean hasContextLifecycle() {
        return metadata != null && metadata.contextLifecycle().enabled();
    }

    /**
     * The check is one-sided when metadata exists: it asks whether the other's type is in this
     * attach list, so a.isSameAssetType(b) can differ from b.isSameAssetType(a).
     */
    final boolean isSameAssetType(FindingFunctionInfo other) {
        if (metadata == null) {
            return getAssetType().equals(other.getAssetType());
        }
        return metadata.canAttachToAssetTypes().contains(other.getAssetType());
    }
}
