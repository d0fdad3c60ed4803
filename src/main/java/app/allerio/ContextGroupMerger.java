/*
 * Folds a group made only of CREATE-stage ROOT findings into the one neighbouring group that
 * configures the same object. Each candidate is checked against every other group. A candidate
 * with exactly one target is recorded under that target's index and marked consumed. A second pass
 * then emits every unconsumed group with its merged-in findings, sorted by line and then by rule
 * id. Groups carrying a native context scope are never candidates or targets, and every group must
 * be non-empty because heads are read with get(0).
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContextGroupMerger {

    static List<List<CryptoFinding>> mergeContextGroups(List<List<CryptoFinding>> groups) {
        Map<Integer, List<CryptoFinding>> mergedInto = new LinkedHashMap<>();
        Set<Integer> consumed = new LinkedHashSet<>();

        for (int i = 0; i < groups.size(); i++) {
            List<CryptoFinding> candidate = groups.get(i);
            // The head finding's objectName stands for the whole group; unnamed groups and groups
            // with a native scope are left alone.
            if (hasNativeContext(candidate) || nullToEmpty(candidate.get(0).objectName()).isBlank()) {
                continue;
            }
            // A single finding that lacks grouping metadata, or is not a CREATE ROOT, disqualifies
            // the whole candidate.
            boolean onlyCreateRoots = candidate.stream()
                    .map(FindingFunctionInfo::forFinding)
                    .allMatch(metadata -> metadata.metadata != null
                            && "CREATE".equals(metadata.metadata.lifecycleStage())
                            && "ROOT".equals(metadata.metadata.groupRole()));
            if (!onlyCreateRoots) {
                continue;
            }

            List<Integer> targets = new ArrayList<>();
            for (int j = 0; j < groups.size(); j++) {
                if (j == i) {
                    continue;
                }
                List<CryptoFinding> target = groups.get(j);
                if (hasNativeContext(target)) {
                    continue;
                }
                CryptoFinding candidateHead = candidate.get(0);
                CryptoFinding targetHead = target.get(0);
                // The target head must share file, object scope and object name with the candidate
                // head, with nulls compared as empty strings.
                if (!candidateHead.file().equals(targetHead.file())
                        || !nullToEmpty(candidateHead.objectScope()).equals(nullToEmpty(targetHead.objectScope()))
                        || !nullToEmpty(candidateHead.objectName()).equals(nullToEmpty(targetHead.objectName()))) {
                    continue;
                }
                var targetMetadata = FindingFunctionInfo.forFinding(targetHead);
                // Only the target's head finding is checked for the CONFIGURE stage.
                if (targetMetadata.metadata == null || !"CONFIGURE".equals(targetMetadata.metadata.lifecycleStage())) {
                    continue;
                }
                if (!FindingFunctionInfo.forFinding(candidateHead).isSameAssetType(targetMetadata)) {
                    continue;
                }
                // The target must start after the candidate ends, at most two lines later.
                if (minLine(target) <= maxLine(candidate)
                        || minLine(target) - maxLine(candidate) > 2) {
                    continue;
                }
                targets.add(j);
            }
            // Only a single unambiguous target receives the group.
            int mergeTarget = targets.size() == 1 ? targets.get(0) : -1;

            if (mergeTarget >= 0) {
                // Several candidates can feed one target; their findings accumulate in the list
                // kept under the target's index.
                mergedInto.computeIfAbsent(mergeTarget, index -> new ArrayList<>()).addAll(groups.get(i));
                consumed.add(i);
            }
        }

        List<List<CryptoFinding>> merged = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            if (consumed.contains(i)) {
                continue;
            }
            // Merged-in findings come first and the target's own follow, then sorting by line and
            // rule id interleaves them.
            List<CryptoFinding> combined = new ArrayList<>(mergedInto.getOrDefault(i, List.of()));
            combined.addAll(groups.get(i));
            combined.sort(Comparator.<CryptoFinding>comparingInt(CryptoFinding::line).thenComparing(CryptoFinding::ruleId));
            merged.add(combined);
        }
        return List.copyOf(merged);
    }

    private static boolean hasNativeContext(List<CryptoFinding> findings) {
        // Any single finding with a non-blank contextScope marks the whole group as natively
        // scoped.
        return findings.stream().anyMatch(finding -> !finding.catalogEvidence().contextScope().isBlank());
    }

    private static int minLine(List<CryptoFinding> findings) {
        // An empty list gives 0, though callers here always pass non-empty groups.
        return findings.stream().mapToInt(CryptoFinding::line).min().orElse(0);
    }

    private static int maxLine(List<CryptoFinding> findings) {
        return findings.stream().mapToInt(CryptoFinding::line).max().orElse(0);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
