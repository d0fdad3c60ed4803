package allerio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ReportFindingParser {
    private final Map<String, FindingCandidate> candidatesByKey = new LinkedHashMap<>();
    public final Map<String, List<FindingCandidate>> candidatesByPath = new LinkedHashMap<>();
    private final Set<String> barrierFiles = new LinkedHashSet<>();
    private final List<JsonNode> relationNodes = new ArrayList<>();
    private final Map<JsonNode, String> resolvedSlots = new LinkedHashMap<>();

    public ReportFindingParser(JsonNode allerioReport) {
        // Any reported error leaves every map empty, so contextRelations returns nothing and
        // candidatesByPath stays empty.
        if (!allerioReport.path("errors").isEmpty()) {
            return;
        }
        for (JsonNode result : allerioReport.path("results")) {
            JsonNode metadata = result.path("extra").path("metadata");
            String trace = metadata.path("context_trace").asText();
            if (!"OBJECT_SCOPE_TRACE".equals(metadata.path("finding_kind").asText())) {
                continue;
            }
            if ("file_barrier".equals(trace)) {
                barrierFiles.add(result.path("path").asText());
                continue;
            }
            // Traces outside this set, including an absent context_trace, are skipped without
            // creating a candidate.
            if (!Set.of("reference", "allowed", "non_call_use", "barrier", "declaration", "construction", "relationship").contains(trace)) {
                continue;
            }
            JsonNode metavariables = result.path("extra").path("metavars");
            JsonNode owner = metavariables.path(metadata.path("context_owner").asText());
            JsonNode scope = metavariables.path(metadata.path("scope").asText());
            String content = owner.path("abstract_content").asText();
            String scopeContent = scope.path("abstract_content").asText();
            String scopeStart = positionText(scope.path("start"));
            // Positions render as "line:col" or as an empty string, so a blank value means a
            // missing or non-positive location.
            if (content.isBlank() || scopeContent.isBlank() || scopeStart.isBlank()) {
                continue;
            }
            // Scope text plus its start, e.g. "f()@3:1", separates scopes with identical text in
            // one file.
            String scopeKey = scopeContent + "@" + scopeStart;
            String path = result.path("path").asText();
            // Newlines separate path, scope and owner, so keys differ whenever any part differs.
            String key = path + "\n" + scopeKey + "\n" + content;
            // The candidate is created before the span check so that a bad span still marks it
            // invalid.
            FindingCandidate candidate = candidatesByKey.computeIfAbsent(key,
                    unused -> new FindingCandidate(path, new ContextKey(scopeKey, content)));
            if (!isOrdered(result.path("start"), result.path("end"))) {
                candidate.invalid = true;
                continue;
            }
            if ("relationship".equals(trace)) {
                JsonNode source = metavariables.path(metadata.path("context_source").asText());
                String sourceContent = source.path("abstract_content").asText();
                String sourceStart = positionText(source.path("start"));
                if (sourceContent.isBlank() || sourceContent.equals(content) || sourceStart.isBlank()
                        || metadata.path("context_slot").asText().isBlank()) {
                    candidate.invalid = true;
                    continue;
                }
                // The source gets a use position here, so a source seen only in relationships can
                // still pass the reference check.
                candidatesByKey.computeIfAbsent(path + "\n" + scopeKey + "\n" + sourceContent,
                        unused -> new FindingCandidate(path, new ContextKey(scopeKey, sourceContent)))
                        .usePositions.add(sourceStart);
                relationNodes.add(result);
            }
            // A barrier invalidates the owner but is still grouped by key, so all its other traces
            // are dropped too.
            if ("barrier".equals(trace)) {
                candidate.invalid = true;
                continue;
            }
            // References record the match start; every other trace records where the owner itself
            // appears.
            String position = "reference".equals(trace)
                    ? positionText(result.path("start"))
                    : positionText(owner.path("start"));
            if (position.isBlank()) {
                candidate.invalid = true;
            } else if ("reference".equals(trace)) {
                candidate.referencePositions.add(position);
            } else {
                candidate.usePositions.add(position);
                if (Set.of("construction", "declaration").contains(trace)) {
                    candidate.declarationPositions.add(position);
                }
                if ("allowed".equals(trace) || "relationship".equals(trace)) {
                    candidate.matchNodes.add(result);
                }
            }
        }
        // A candidate survives only if no trace marked it invalid, it has at most one declaration
        // or construction, it has at least one reference, every reference position is also a use
        // position, and its file has no file barrier.
        candidatesByKey.values()
                .removeIf(candidate -> candidate.invalid
                        || candidate.declarationPositions.size() > 1
                        || candidate.referencePositions.isEmpty()
                        || !candidate.usePositions.containsAll(candidate.referencePositions)
                        || barrierFiles.contains(candidate.path));
        JsonNode results = allerioReport.path("results");
        Map<String, List<JsonNode>> cryptoNodesByPath = new LinkedHashMap<>();
        for (JsonNode result : results) {
            if (isCryptoFinding(result)) {
                cryptoNodesByPath.computeIfAbsent(result.path("path").asText(), unused -> new ArrayList<>()).add(result);
            }
        }
        for (FindingCandidate candidate : candidatesByKey.values()) {
            for (JsonNode match : candidate.matchNodes) {
                List<JsonNode> nestedCrypto = new ArrayList<>();
                for (JsonNode crypto : cryptoNodesByPath.getOrDefault(candidate.path, List.of())) {
                    if (isNestedSpan(match, crypto)) {
                        nestedCrypto.add(crypto);
                    }
                }
                // An end position counts only if its finding shares the end with, or encloses, every other nested finding.
                Set<String> enclosingEnds = new LinkedHashSet<>();
                for (JsonNode crypto : nestedCrypto) {
                    String end = positionText(resolveLocation(crypto, "end"));
                    if (nestedCrypto.stream().allMatch(other -> end.equals(positionText(resolveLocation(other, "end")))
                            || isNestedSpan(crypto, other))) {
                        enclosingEnds.add(end);
                    }
                }
                // An empty string marks an unresolved slot; it is never a valid position, so
                // matchesResolvedEnd cannot match it.
                resolvedSlots.put(match, enclosingEnds.size() == 1 ? enclosingEnds.iterator().next() : "");
            }
        }
        // One unresolved match disqualifies the whole candidate.
        candidatesByKey.values().removeIf(candidate -> candidate.matchNodes.stream()
                .anyMatch(match -> resolvedSlots.get(match).isBlank()));
        // Drop candidates whose crypto findings are ambiguous until no more candidates are removed.
        while (true) {
            Set<String> rejected = new LinkedHashSet<>();
            candidatesByKey.forEach((key, candidate) -> {
                List<JsonNode> nested = cryptoNodesByPath.getOrDefault(candidate.path, List.of());
                boolean coveredBySelectedCrypto = candidate.matchNodes.stream().allMatch(match -> nested.stream()
                        .filter(crypto -> isNestedSpan(match, crypto))
                        .allMatch(crypto -> {
                            // A nested finding ending elsewhere is allowed only when exactly one
                            // other candidate in the same scope claims it.
                            if (!matchesResolvedEnd(match, crypto)) {
                                List<FindingCandidate> owners = candidatesByKey.values().stream()
                                        .filter(other -> other.path.equals(candidate.path)
                                                && other.target.scopeKey.equals(candidate.target.scopeKey)
                                                && matchesCandidate(other, crypto))
                                        .toList();
                                return owners.size() == 1 && owners.get(0) != candidate;
                            }
                            // A finding at the resolved end must belong to this candidate alone.
                            return candidatesByKey.values().stream()
                                    .noneMatch(other -> other != candidate && matchesCandidate(other, crypto));
                        }));
                if (!coveredBySelectedCrypto) {
                    rejected.add(key);
                }
            });
            if (!candidatesByKey.keySet().removeAll(rejected)) {
                break;
            }
        }
        candidatesByKey.values().forEach(candidate -> candidatesByPath
                .computeIfAbsent(candidate.path, unused -> new ArrayList<>())
                .add(candidate));
    }

    /**
     * Returns relations whose span ends where the crypto call ends, whose owner is the context
     * content and whose source is still a candidate in the same scope.
     */
    public final List<AlleRioContextRelation> contextRelations(JsonNode crypto, ContextKey context) {
        if (context == ContextKey.EMPTY) {
            return List.of();
        }
        Set<AlleRioContextRelation> relations = new LinkedHashSet<>();
        for (JsonNode relation : relationNodes) {
            if (!isNestedSpan(relation, crypto)
                    || !positionText(relation.path("end")).equals(positionText(resolveLocation(crypto, "end")))) {
                continue;
            }
            JsonNode metadata = relation.path("extra").path("metadata");
            JsonNode metavariables = relation.path("extra").path("metavars");
            String owner = metavariables.path(metadata.path("context_owner").asText()).path("abstract_content").asText();
            String source = metavariables.path(metadata.path("context_source").asText()).path("abstract_content").asText();
            FindingCandidate candidate = candidatesByKey.get(relation.path("path").asText()
                    + "\n" + context.scopeKey + "\n" + source);
            if (owner.equals(context.content) && candidate != null && !source.equals(owner)) {
                relations.add(new AlleRioContextRelation(candidate.target.toKey(), metadata.path("context_slot").asText()));
            }
        }
        // A slot filled by more than one distinct source is ambiguous, so all of its relations are
        // dropped.
        Map<String, Set<String>> sourcesBySlot = new LinkedHashMap<>();
        relations.forEach(relation -> sourcesBySlot
                .computeIfAbsent(relation.slot(), unused -> new LinkedHashSet<>())
                .add(relation.sourceScope()));
        return relations.stream()
                .filter(relation -> sourcesBySlot.get(relation.slot()).size() == 1)
                .collect(Collectors.toUnmodifiableList());
    }

    public final boolean matchesCandidate(FindingCandidate candidate, JsonNode crypto) {
        return candidate.matchNodes.stream().anyMatch(match -> isNestedSpan(match, crypto) && matchesResolvedEnd(match, crypto));
    }

    private boolean matchesResolvedEnd(JsonNode match, JsonNode crypto) {
        return positionText(resolveLocation(crypto, "end")).equals(resolvedSlots.get(match));
    }

    /**
     * Only operations and constructs count as crypto; OBJECT_SCOPE_TRACE results never do.
     */
    public static boolean isCryptoFinding(JsonNode result) {
        return Set.of("CRYPTO_OPERATION", "CRYPTO_CONSTRUCT")
                .contains(result.path("extra").path("metadata").path("finding_kind").asText());
    }

    /**
     * Bounds are inclusive, so a span nests inside itself; positions that are missing or out of
     * order never nest.
     */
    private static boolean isNestedSpan(JsonNode outer, JsonNode inner) {
        return outer.path("path").asText().equals(inner.path("path").asText())
                && isOrdered(resolveLocation(outer, "start"), resolveLocation(outer, "end"))
                && isOrdered(resolveLocation(inner, "start"), resolveLocation(inner, "end"))
                && isOrdered(resolveLocation(outer, "start"), resolveLocation(inner, "start"))
                && isOrdered(resolveLocation(inner, "end"), resolveLocation(outer, "end"));
    }

    /**
     * A crypto finding with context_call is widened to that call's span, but only if the call
     * encloses the finding; otherwise a MissingNode makes every comparison false.
     */
    private static JsonNode resolveLocation(JsonNode result, String bound) {
        String contextCall = result.path("extra").path("metadata").path("context_call").asText();
        if (!isCryptoFinding(result) || contextCall.isBlank()) {
            return result.path(bound);
        }
        JsonNode call = result.path("extra").path("metavars").path(contextCall);
        return isOrdered(result.path("start"), result.path("end"))
                && isOrdered(call.path("start"), result.path("start"))
                && isOrdered(result.path("end"), call.path("end"))
                        ? call.path(bound)
                        : MissingNode.getInstance();
    }

    /**
     * Both positions must be positive; missing fields default to -1 and make the pair unordered.
     * Equal positions count as ordered.
     */
    private static boolean isOrdered(JsonNode first, JsonNode second) {
        int firstLine = first.path("line").asInt(-1);
        int secondLine = second.path("line").asInt(-1);
        int firstColumn = first.path("col").asInt(-1);
        int secondColumn = second.path("col").asInt(-1);
        return firstLine > 0
                && secondLine > 0
                && firstColumn > 0
                && secondColumn > 0
                && (firstLine < secondLine
                        || firstLine == secondLine && firstColumn <= secondColumn);
    }

    private static String positionText(JsonNode position) {
        int line = position.path("line").asInt(-1);
        int column = position.path("col").asInt(-1);
        return line > 0 && column > 0 ? line + ":" + column : "";
    }

    /**
     * EMPTY is matched by identity in contextRelations, so an equal but separate key is not
     * treated as empty.
     */
    public static final class ContextKey {
        public static final ContextKey EMPTY = new ContextKey("", "");
        public final String scopeKey;
        public final String content;

        ContextKey(String scopeKey, String content) {
            this.scopeKey = scopeKey;
            this.content = content;
        }

        public final String getScopeKey() {
            return scopeKey;
        }

        public final String getContent() {
            return content;
        }

        /**
         * A blank scope gives an empty key whatever the content.
         */
        public final String toKey() {
            return scopeKey.isBlank() ? "" : scopeKey + "\n" + content;
        }

    }

    public static final class FindingCandidate {
        final String path;
        public final ContextKey target;
        final Set<String> referencePositions = new LinkedHashSet<>();
        final Set<String> usePositions = new LinkedHashSet<>();
        final Set<String> declarationPositions = new LinkedHashSet<>();
        final List<JsonNode> matchNodes = new ArrayList<>();
        boolean invalid;

        FindingCandidate(String path, ContextKey target) {
            this.path = path;
            this.target = target;
        }
    }
}
