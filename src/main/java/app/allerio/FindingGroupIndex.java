/*
 * Indexes crypto-operation findings that name an object into groups keyed by file, object scope,
 * operation and object name, keeping first-seen order within each group. The constructor fills the
 * map once; findGroup then returns a finding's whole group, or a one-item list when the finding is
 * not eligible or was not indexed.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FindingGroupIndex {
    private final Map<String, List<CryptoFinding>> findingsByObject = new LinkedHashMap<>();

    public FindingGroupIndex(List<CryptoFinding> findings) {
        for (CryptoFinding finding : findings) {
            if (finding.findingKind() == FindingKind.CRYPTO_OPERATION && hasObjectName(finding)) {
                findingsByObject
                        .computeIfAbsent(groupKey(finding), ignored -> new ArrayList<>())
                        .add(finding);
            }
        }
    }

    public List<CryptoFinding> findGroup(CryptoFinding finding) {
        if (finding.findingKind() != FindingKind.CRYPTO_OPERATION || !hasObjectName(finding)) {
            return List.of(finding);
        }
        // Returns the index's own list, so changing it alters later lookups; an eligible finding
        // whose key was never indexed gets a singleton list instead.
        return findingsByObject.getOrDefault(groupKey(finding), List.of(finding));
    }

    // Findings on the same named object, scope, operation and file share one group.
    private static String groupKey(CryptoFinding finding) {
        return finding.file() + "|" +
                finding.objectScope() + "|" +
                finding.operation().name() + "|" +
                finding.objectName();
    }

    private static boolean hasObjectName(CryptoFinding finding) {
        return finding.objectName() != null && !finding.objectName().isBlank();
    }
}
