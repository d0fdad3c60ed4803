/*
 * Normalises scanner check ids into the form "mode:language:rule". The mode is deep for ids with
 * the deep-scanning prefix and normal otherwise. The language comes from the dotted segment after
 * a known prefix, else from pathHint's file name, else it is "unknown". The rule is the text after
 * the last dot.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

import java.util.Optional;

public final class RuleIdResolver {

    /**
     * For example, "postq-pqc-rules.x.weak-key" gives "normal:<id>:weak-key" if SupportedLanguage
     * recognises "x", and falls back to pathHint otherwise. A null or blank checkId yields an
     * empty string.
     */
    public final String resolveRuleId(String checkId, String pathHint) {
        if (checkId == null || checkId.isBlank()) {
            return "";
        }
        // Ids that are already resolved pass through unchanged, so calling this twice is harmless.
        if (checkId.startsWith("normal:") || checkId.startsWith("deep:")) {
            return checkId;
        }

        String scanMode = checkId.startsWith("postq-pqc-rules-deep-scanning.") ? "deep" : "normal";
        // The first prefix cannot match a deep id, because its character after "rules" is '-'
        // rather than '.', so the second lookup handles deep ids.
        String languageId = languageFromPrefix(checkId, "postq-pqc-rules.")
                .or(() -> languageFromPrefix(checkId, "postq-pqc-rules-deep-scanning."))
                .or(() -> SupportedLanguage.fromFileName(pathHint).map(SupportedLanguage::id))
                .orElse("unknown");
        return scanMode + ":" + languageId + ":" + extractRuleName(checkId);
    }

    /**
     * Returns the text after the last colon for resolved ids, otherwise the text after the last
     * dot. For example, "a.b.c" gives "c", while "abc." and "abc" are returned whole because
     * nothing follows a dot.
     */
    public static String extractRuleName(String checkId) {
        if (checkId == null || checkId.isBlank()) return "";
        // Already resolved ids carry the rule name after the last colon
        if (checkId.startsWith("normal:") || checkId.startsWith("deep:")) {
            int colon = checkId.lastIndexOf(':');
            if (colon >= 0 && colon < checkId.length() - 1) {
                return checkId.substring(colon + 1);
            }
        }
        int dot = checkId.lastIndexOf('.');
        return (dot >= 0 && dot < checkId.length() - 1) ? checkId.substring(dot + 1) : checkId;
    }

    private static Optional<String> languageFromPrefix(String checkId, String prefix) {
        if (!checkId.startsWith(prefix)) {
            return Optional.empty();
        }
        int start = prefix.length();
        int end = checkId.indexOf('.', start);
        // This test covers both a missing dot (end is -1) and an empty segment right after the
        // prefix.
        if (end <= start) {
            return Optional.empty();
        }
        return SupportedLanguage.fromId(checkId.substring(start, end)).map(SupportedLanguage::id);
    }
}
