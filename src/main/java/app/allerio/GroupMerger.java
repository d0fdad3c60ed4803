/*
 * Attaches a group whose head finding names no object to the single nearby group that does name
 * one, in the same file and scope. A candidate must carry a grouping role or a CREATE or UTILITY
 * stage, plus some parameter evidence. A target's head must name an object and none of its
 * findings may have a context lifecycle. A target must also end at or after the candidate's first
 * line, start within 80 lines of it and match its asset type. Candidates with zero or several
 * targets stay as they are, and output groups are sorted by line and then by rule id.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GroupMerger {

    static List<List<CryptoFinding>> mergeAdjacentGroups(List<List<CryptoFinding>> groups) {
        Map<Integer, List<CryptoFinding>> mergedInto = new LinkedHashMap<>();
        Set<Integer> consumed = new LinkedHashSet<>();

        for (int i = 0; i < groups.size(); i++) {
            List<CryptoFinding> candidate = groups.get(i);
            // Only unnamed groups without a context lifecycle are candidates.
            if (!isMergeableWithoutConcreteObject(candidate)) {
                continue;
            }

            List<Integer> targets = new ArrayList<>();
            for (int j = 0; j < groups.size(); j++) {
                if (j == i) {
                    continue;
                }
                if (isClearName(groups.get(j)) && candidate.get(0).file().equals(groups.get(j).get(0).file())
                        && nullToEmpty(candidate.get(0).objectScope()).equals(nullToEmpty(groups.get(j).get(0).objectScope()))
                        && candidate.get(0).line() <= groups.get(j).stream().mapToInt(CryptoFinding::line).max().orElse(0)
                        && Math.abs(groups.get(j).stream().mapToInt(CryptoFinding::line).min().orElse(0) - candidate.get(0).line()) <= 80
                        && FindingFunctionInfo.forFinding(candidate.get(0))
                                .isSameAssetType(FindingFunctionInfo.forFinding(groups.get(j).get(0)))) {
                    targets.add(j);
                }
            }
            // Only a single unambiguous target receives the group.
            int mergeTarget = targets.size() == 1 ? targets.get(0) : -1;

            if (mergeTarget >= 0) {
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

    private static boolean isMergeableWithoutConcreteObject(List<CryptoFinding> findings) {
        if (!nullToEmpty(findings.get(0).objectName()).isBlank() || hasUnprovenContext(findings)) {
            return false;
        }

        // Any finding with one of the four group roles, or a CREATE or UTILITY stage, satisfies
        // this check.
        boolean startsFromRootOrSupportParameter = findings.stream()
                .map(FindingFunctionInfo::forFinding)
                .anyMatch(info -> info.metadata != null
                        && (FindingFunctionInfo.groupRoles.contains(info.metadata.groupRole())
                        || Set.of("CREATE", "UTILITY").contains(info.metadata.lifecycleStage())));
        if (!startsFromRootOrSupportParameter) {
            return false;
        }

        boolean hasAlgorithm = findings.stream()
                .anyMatch(finding -> hasResolvedParameter(finding, "algorithm")
                        || hasResolvedParameter(finding, "transformation"));
        // A resolved algorithm or transformation passes, as does any parameter evidence at all.
        return hasAlgorithm || findings.stream().anyMatch(finding -> !finding.parameterEvidence().isEmpty());
    }

    private static boolean hasUnprovenContext(List<CryptoFinding> findings) {
        return findings.stream()
                .map(FindingFunctionInfo::forFinding)
                .anyMatch(FindingFunctionInfo::hasContextLifecycle);
    }

    private static boolean hasResolvedParameter(CryptoFinding finding, String name) {
        ParameterEvidence evidence = finding.parameterEvidence().get(name);
        // Only RESOLVED evidence with a non-blank value counts; the value must be non-null.
        return evidence != null
                && evidence.resolution() == ParameterResolution.RESOLVED
                && !evidence.value().isBlank();
    }

    private static boolean isClearName(List<CryptoFinding> findings) {
        // A target must name an object in its head finding and must have no finding with a context
        // lifecycle.
        return !nullToEmpty(findings.get(0).objectName()).isBlank() && !hasUnprovenContext(findings);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
