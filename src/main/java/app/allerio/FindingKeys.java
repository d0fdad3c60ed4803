/*
 * Builds newline-joined string keys that identify findings by file, API, context scope and source
 * position, and supplies a sort order and a location comparison. rangeSuffix appends the end line
 * and column whenever the source range is known. keyWithAliases and constructKey try the context
 * key first, then the API-plus-range key mapped through aliases, then a plain file-and-line
 * fallback. contextScopeAliases must be built from the full set of findings before those keys are
 * computed. Only then does a finding without a context scope at an API range share the key of the
 * context-bearing finding there.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioSourceRange;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FindingKeys {

    /**
     * Sorts by file, then end line (or line when the range is unknown), then end column (0 when
     * unknown), then line, then rule id.
     */
    public static Comparator<CryptoFinding> findingOrder() {
        return Comparator.comparing(CryptoFinding::file)
                .thenComparingInt(finding -> finding.catalogEvidence().sourceRange().known()
                        ? finding.catalogEvidence().sourceRange().endLine() : finding.line())
                .thenComparingInt(finding -> finding.catalogEvidence().sourceRange().known()
                        ? finding.catalogEvidence().sourceRange().endColumn() : 0)
                .thenComparingInt(CryptoFinding::line)
                .thenComparing(CryptoFinding::ruleId);
    }

    /**
     * When either range is unknown, only lines are compared. Otherwise only end positions are
     * compared, so two findings ending at the same point count as the same location.
     */
    public static boolean differsByLocation(CryptoFinding first, CryptoFinding second) {
        if (!first.file().equals(second.file())) {
            return true;
        }
        if (!first.catalogEvidence().sourceRange().known() || !second.catalogEvidence().sourceRange().known()) {
            return first.line() != second.line();
        }
        return !rangeSuffix(first).equals(rangeSuffix(second));
    }

    public static String keyWithoutAliases(CryptoFinding finding) {
        return keyWithAliases(finding, Map.of());
    }

    /**
     * The fallback key uses "|" separators with the object name (blank when null) and the function
     * name, or the rule id when metadata is absent.
     */
    public static String keyWithAliases(CryptoFinding finding, Map<String, String> contextScopeAliases) {
        String contextScope = contextKey(finding);
        if (!contextScope.isBlank()) {
            return contextScope;
        }
        String locationScope = apiRangeKey(finding);
        if (!locationScope.isBlank()) {
            return resolveAlias(locationScope, contextScopeAliases);
        }
        String object = finding.objectName() == null ? "" : finding.objectName();
        String api = finding.functionMetadata() == null ? finding.ruleId() : finding.functionMetadata().name();
        return finding.file() + "|" + finding.line() + "|" + object + "|" + api + rangeSuffix(finding);
    }

    /**
     * Blank without a context scope. A known range gives file, scope and end position; otherwise
     * file, line and scope.
     */
    private static String contextKey(CryptoFinding finding) {
        String contextScope = finding.catalogEvidence().contextScope();
        if (contextScope.isBlank()) {
            return "";
        }
        return finding.catalogEvidence().sourceRange().known()
                ? finding.file() + "\n" + contextScope + rangeSuffix(finding)
                : finding.file() + "\n" + finding.line() + "\n" + contextScope;
    }

    /**
     * Same precedence as keyWithAliases, but the fallback uses rule id and crypto construct, which
     * keeps different constructs on one line apart.
     */
    public static String constructKey(CryptoFinding finding, Map<String, String> contextScopeAliases) {
        String contextScope = contextKey(finding);
        if (!contextScope.isBlank()) {
            return contextScope;
        }
        String apiKey = apiRangeKey(finding);
        if (!apiKey.isBlank()) {
            return resolveAlias(apiKey, contextScopeAliases);
        }
        return finding.file() + "\n" + finding.line() + "\n" + finding.ruleId()
                + "\n" + finding.cryptoConstruct() + rangeSuffix(finding);
    }

    /**
     * Blank when no API name exists. Unlike apiRangeKey it still yields a key for an unknown range
     * by using the line instead.
     */
    public static String locationKey(CryptoFinding finding) {
        String api = apiKeyOrName(finding);
        if (api.isBlank()) {
            return "";
        }
        String rangeSuffix = rangeSuffix(finding);
        if (rangeSuffix.isBlank()) {
            return finding.file() + "\n" + finding.line() + "\n" + api;
        }
        return finding.file() + "\n" + api + rangeSuffix;
    }

    /**
     * Blank unless both an API name and a known source range exist, which keeps alias keys tied to
     * exact positions.
     */
    private static String apiRangeKey(CryptoFinding finding) {
        String api = apiKeyOrName(finding);
        if (api.isBlank() || !finding.catalogEvidence().sourceRange().known()) {
            return "";
        }
        return finding.file() + "\n" + api + rangeSuffix(finding);
    }

    /**
     * Only reviewable crypto activity with a catalog API key, an API range key and a context key
     * contributes. For example, two findings at the same file, API and end position 12:40 with
     * scopes s1 and s2 merge to a blank alias. The returned map cannot be modified.
     */
    public static Map<String, String> contextScopeAliases(List<CryptoFinding> findings) {
        Map<String, String> aliases = new LinkedHashMap<>();
        for (CryptoFinding finding : findings) {
            if (!finding.findingKind().isReviewableCryptoActivity()
                    || finding.catalogEvidence().catalogApiKey().isBlank()) {
                continue;
            }
            String apiRangeKey = apiRangeKey(finding);
            String contextKey = contextKey(finding);
            if (apiRangeKey.isBlank() || contextKey.isBlank()) {
                continue;
            }
            // an API range seen with differing context keys gets a blank alias and is left unmapped
            aliases.merge(apiRangeKey, contextKey, (left, right) -> left.equals(right) ? left : "");
        }
        return Map.copyOf(aliases);
    }

    /**
     * A missing or blank alias leaves the API range key unchanged.
     */
    private static String resolveAlias(String apiRangeKey, Map<String, String> contextScopeAliases) {
        String contextKey = contextScopeAliases.getOrDefault(apiRangeKey, "");
        return contextKey.isBlank() ? apiRangeKey : contextKey;
    }

    /**
     * Prefers the catalog API key, falls back to the function name, and is blank when neither
     * exists.
     */
    private static String apiKeyOrName(CryptoFinding finding) {
        String catalogApiKey = finding.catalogEvidence().catalogApiKey();
        if (!catalogApiKey.isBlank()) {
            return catalogApiKey;
        }
        if (finding.functionMetadata() == null) {
            return "";
        }
        return finding.functionMetadata().name();
    }

    private static String rangeSuffix(CryptoFinding finding) {
        AlleRioSourceRange sourceRange = finding.catalogEvidence().sourceRange();
        return sourceRange.known() ? "\n" + sourceRange.endLine() + ":" + sourceRange.endColumn() : "";
    }
}
