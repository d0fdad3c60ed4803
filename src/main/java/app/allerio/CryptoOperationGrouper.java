/*
 * Turns a flat list of findings into numbered CryptoOperationGroups. groupOperations drops
 * non-crypto findings and buckets the rest by a context key. Each bucket is split into runs at
 * context resets and terminal calls. The runs pass through GroupMerger and then
 * ContextGroupMerger, and each resulting group is deduplicated and built. The context key prefers
 * a native scope, then a scope proven at the same location by another finding, then an
 * unproven-lifecycle key, and finally file, scope, asset type and object name.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class CryptoOperationGrouper {
    private final FindingKeys keyBuilder = new FindingKeys();
    private final FindingDeduplicator deduplicator = new FindingDeduplicator();
    private final GroupMerger groupMerger = new GroupMerger();
    private final ContextGroupMerger contextMerger = new ContextGroupMerger();

    public List<CryptoOperationGroup> groupOperations(List<CryptoFinding> findings) {
        // Aliases are computed over all input findings, including those skipped below, and are
        // used here only during deduplication.
        var contextScopeIds = FindingKeys.contextScopeAliases(findings);
        // The map has to exist before keying, since a finding without a native scope can borrow
        // the scope recorded for its location.
        var contextMap = buildContextMap(findings);
        Map<String, List<CryptoFinding>> byContext = new LinkedHashMap<>();
        for (var finding : findings) {
            if (isNonCryptoFinding(finding)) {
                continue;
            }
            var contextKey = contextKey(finding, contextMap);
            // LinkedHashMap keeps buckets in first-seen order, which fixes the order of the groups
            // and so their numbers.
            byContext.computeIfAbsent(contextKey, ignored -> new ArrayList<>()).add(finding);
        }
        List<List<CryptoFinding>> rawGroups = new ArrayList<>();
        for (var contextFindings : byContext.values()) {
            rawGroups.addAll(splitIntoRuns(contextFindings));
        }
        // The adjacent merge runs first, so the context merger sees groups already absorbed into
        // named targets.
        rawGroups = groupMerger.mergeAdjacentGroups(rawGroups);
        rawGroups = contextMerger.mergeContextGroups(rawGroups);
        List<CryptoOperationGroup> result = new ArrayList<>();
        var counter = 1;
        for (var rawGroup : rawGroups) {
            var deduplicated = deduplicator.deduplicate(rawGroup, contextScopeIds);
            // The counter rises once per group, so ids run "group-1", "group-2" and so on in final
            // order.
            result.add(buildGroup(counter++, deduplicated));
        }
        return result;
    }

    private static CryptoOperationGroup buildGroup(int number, List<CryptoFinding> findings) {
        // The representative supplies file, operation and construct, and is the first source for
        // the object fields; the line range starts at its line and widens to cover every finding.
        var representative = pickRepresentative(findings);
        var lineStart = representative.line();
        var lineEnd = representative.line();
        Set<RiskSignal> risks = new LinkedHashSet<>();
        for (var finding : findings) {
            if (finding.line() < lineStart) {
                lineStart = finding.line();
            }
            if (finding.line() > lineEnd) {
                lineEnd = finding.line();
            }
            // Risk signals are unioned in finding order, and the set drops duplicates.
            risks.addAll(finding.riskSignals());
        }
        // The parameter map is left empty at this stage.
        return new CryptoOperationGroup(
                "group-" + number,
                representative.file(),
                representative.operation(),
                representative.cryptoConstruct(),
                resolveObjectName(representative, findings),
                resolveObjectScope(representative, findings),
                resolveObjectType(representative, findings),
                lineStart,
                lineEnd,
                findings,
                Map.of(),
                risks
        );
    }

    /**
     * A finding opens a new run when it resets context, or a break is pending, and it also differs
     * by location from the run's last finding; otherwise it joins the current run. E.g. ordered
     * [init, update, final that ends the group, update elsewhere] gives two runs, with the last
     * update alone.
     */
    private List<List<CryptoFinding>> splitIntoRuns(List<CryptoFinding> contextFindings) {
        var ordered = new ArrayList<>(contextFindings);
        ordered.sort(FindingKeys.findingOrder());
        List<List<CryptoFinding>> runs = new ArrayList<>();
        List<CryptoFinding> current = new ArrayList<>();
        var forcedNewRun = false;
        for (var index = 0; index < ordered.size(); index++) {
            var finding = ordered.get(index);
            if (!current.isEmpty()) {
                var metadata = FindingFunctionInfo.forFinding(finding);
                if ((metadata.hasContextResetAction() || forcedNewRun)
                        && keyBuilder.differsByLocation(finding, current.get(current.size() - 1))) {
                    runs.add(current);
                    current = new ArrayList<>();
                    // The pending break clears only when a split actually happens, so findings at
                    // the same location keep joining until one at a different location arrives.
                    forcedNewRun = false;
                }
            }
            current.add(finding);
            var metadata = FindingFunctionInfo.forFinding(finding);
            // The flag is set after the finding is added, so a terminal finding stays in the run
            // it closes.
            if (metadata.endsOperationGroup() || isTerminalWithoutLater(finding, index, ordered)) {
                forcedNewRun = true;
            }
        }
        if (!current.isEmpty()) {
            runs.add(current);
        }
        return runs;
    }

    /**
     * The lowest priority number wins: 1 for asymmetric work, 2 for symmetric and MAC, 3 for
     * anything else. Among equals, the first group-ending finding replaces a non-ending one;
     * otherwise the earliest is kept. E.g. [HASHING that ends the group, MAC] picks MAC because 2
     * beats 3.
     */
    private static CryptoFinding pickRepresentative(List<CryptoFinding> findings) {
        var representative = findings.get(0);
        for (var finding : findings) {
            if (operationPriority(finding) < operationPriority(representative)) {
                representative = finding;
            } else {
                if (operationPriority(finding) != operationPriority(representative)) {
                    continue;
                }
                if (FindingFunctionInfo.forFinding(finding).endsOperationGroup()
                        && !FindingFunctionInfo.forFinding(representative).endsOperationGroup()) {
                    representative = finding;
                }
            }
        }
        return representative;
    }

    private static boolean isNonCryptoFinding(CryptoFinding finding) {
        // Anti-pattern signals are excluded even when their kind counts as reviewable.
        return !finding.findingKind().isReviewableCryptoActivity()
                || finding.findingKind() == FindingKind.ANTI_PATTERN_SIGNAL;
    }

    private String contextKey(CryptoFinding finding, Map<String, String> contextMap) {
        var nativeKey = nativeContextKey(finding);
        if (!nativeKey.isBlank()) {
            return nativeKey;
        }

        var locationKey = keyBuilder.locationKey(finding);
        var proofContext = contextMap.getOrDefault(locationKey, "");
        // The ambiguity marker, stored when one location maps to two native scopes, is treated as
        // no proof.
        if (!proofContext.isBlank() && !"<ambiguous-context-group>".equals(proofContext)) {
            return proofContext;
        }

        var metadata = FindingFunctionInfo.forFinding(finding);
        if (metadata.hasContextLifecycle()) {
            // Lifecycle-tracked findings without proof are keyed by keyWithoutAliases instead of
            // by object name, so they do not share a bucket through the name alone.
            return finding.file() + "|unproven-context|" + keyBuilder.keyWithoutAliases(finding);
        }

        var identity = nullToEmpty(finding.objectName());
        if (identity.isBlank()) {
            // Unnamed objects fall back to their line, giving keys like
            // "file|scope|assetType|line-42", so unnamed findings on different lines land in
            // separate buckets.
            identity = "line-" + finding.line();
        }
        return finding.file() + "|"
                + nullToEmpty(finding.objectScope()) + "|"
                + FindingFunctionInfo.forFinding(finding).getPrimaryAssetType() + "|"
                + identity;
    }

    private Map<String, String> buildContextMap(List<CryptoFinding> findings) {
        Map<String, String> contextMap = new LinkedHashMap<>();
        for (var finding : findings) {
            if (isNonCryptoFinding(finding)) {
                continue;
            }
            var locationKey = keyBuilder.locationKey(finding);
            var nativeKey = nativeContextKey(finding);
            if (locationKey.isBlank() || nativeKey.isBlank()) {
                continue;
            }
            // E.g. scopes s1 and then s2 at one location store the marker; a later s1 sees the
            // marker as existing and differing, so the marker stays.
            var existing = contextMap.putIfAbsent(locationKey, nativeKey);
            if (existing != null && !existing.equals(nativeKey)) {
                contextMap.put(locationKey, "<ambiguous-context-group>");
            }
        }
        return contextMap;
    }

    private static String nativeContextKey(CryptoFinding finding) {
        if (finding.catalogEvidence().contextScope().isBlank()) {
            return "";
        }
        // The file is part of the key, so equal scope names in different files stay apart.
        return finding.file() + "|native-context|" + finding.catalogEvidence().contextScope();
    }

    /**
     * A finding that is terminal when alone forces a break only if no later finding in the whole
     * ordered bucket ends a group.
     */
    private static boolean isTerminalWithoutLater(CryptoFinding finding, int index, List<CryptoFinding> ordered) {
        if (!FindingFunctionInfo.forFinding(finding).isTerminalWhenAlone()) {
            return false;
        }
        for (var later = index + 1; later < ordered.size(); later++) {
            if (FindingFunctionInfo.forFinding(ordered.get(later)).endsOperationGroup()) {
                return false;
            }
        }
        return true;
    }

    private static String resolveObjectName(CryptoFinding representative, List<CryptoFinding> findings) {
        return firstNonBlank(representative.objectName(), findings, CryptoFinding::objectName);
    }

    private static String resolveObjectScope(CryptoFinding representative, List<CryptoFinding> findings) {
        return firstNonBlank(representative.objectScope(), findings, CryptoFinding::objectScope);
    }

    private static String resolveObjectType(CryptoFinding representative, List<CryptoFinding> findings) {
        return firstNonBlank(representative.objectType(), findings, CryptoFinding::objectType);
    }

    /**
     * The representative's own value wins; otherwise the first non-blank value in finding order is
     * used; if all are blank, current is returned, which may be null.
     */
    private static String firstNonBlank(String current, List<CryptoFinding> findings, Function<CryptoFinding, String> extractor) {
        if (!nullToEmpty(current).isBlank()) {
            return current;
        }
        for (var finding : findings) {
            var value = nullToEmpty(extractor.apply(finding));
            if (!value.isBlank()) {
                return value;
            }
        }
        return current;
    }

    private static int operationPriority(CryptoFinding finding) {
        // Operations are mapped through canonical before comparing, so variants rank with their
        // canonical form.
        var operation = CryptoOperation.canonical(finding.operation());
        if (operation == CryptoOperation.ASYMMETRIC_KEYGEN
                || operation == CryptoOperation.ASYMMETRIC_ENCRYPTION
                || operation == CryptoOperation.DIGITAL_SIGNATURES
                || operation == CryptoOperation.KEY_EXCHANGE) {
            return 1;
        }
        if (operation == CryptoOperation.SYMMETRIC_ENCRYPTION || operation == CryptoOperation.MAC) {
            return 2;
        }
        return 3;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
