/*
 * Converts parsed scanner evidence into ParameterEvidence entries, one per parameter in the input
 * map's order. Each entry gets a resolution decided from the value text. When the parser gave
 * none, the origin is guessed from the detected expression and the evidence source from flow data.
 * Confidence is then derived from the resolution and the origin. A usable library name is added as
 * an extra high-confidence entry under the key library.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.ParsedParameterEvidence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ParameterEvidenceMapper {

    /**
     * The result is a mutable LinkedHashMap keyed like the input; a parsed parameter named library
     * is overwritten when the library entry is added.
     */
    public static Map<String, ParameterEvidence> toParameterEvidence(Map<String, ParsedParameterEvidence> parsedEvidence, String libraryName) {
        Map<String, ParameterEvidence> mapped = new LinkedHashMap<>();
        for (Map.Entry<String, ParsedParameterEvidence> entry : parsedEvidence.entrySet()) {
            String name = entry.getKey();
            ParsedParameterEvidence parsed = entry.getValue();
            String value = parsed.value();
            String expression = parsed.detectedExpression();
            String valueExpression = parsed.valueExpression();
            ParameterResolution resolution;
            // Resolution checks run in order and the first match wins: blank value, quoted value
            // expression, literal-looking expression or value, dynamic markers, lower-case
            // identifier, otherwise resolved. For example, value cipherName from an unquoted
            // expression is DYNAMIC_OR_UNRESOLVED, while AES is RESOLVED because it starts
            // upper-case.
            if (value == null || value.isBlank()) {
                resolution = ParameterResolution.MISSING;
            } else if (isQuotedLiteral(valueExpression)) {
                resolution = ParameterResolution.RESOLVED;
            } else if (isQuotedLiteral(expression)
                    || isNumericLiteral(value)
                    || isBooleanLiteral(value)
                    || "null".equals(value)) {
                resolution = ParameterResolution.RESOLVED;
            } else if (value.startsWith("$") || value.contains("(") || value.contains(")")) {
                // A leading $ or any parenthesis marks an interpolation or a call, e.g. value
                // getAlg() is not taken as a known value.
                resolution = ParameterResolution.DYNAMIC_OR_UNRESOLVED;
            } else if (value.matches("[a-zA-Z_][a-zA-Z0-9_]*")
                    && !Character.isUpperCase(value.charAt(0))) {
                // A lower-case identifier is treated as a variable whose value is not known.
                resolution = ParameterResolution.DYNAMIC_OR_UNRESOLVED;
            } else {
                // Anything else, such as AES/GCM/NoPadding with its slashes or an upper-case
                // constant name, is taken as a resolved value.
                resolution = ParameterResolution.RESOLVED;
            }
            ParameterOrigin origin = ParameterOrigin.fromText(parsed.origin());
            if (origin == ParameterOrigin.UNKNOWN) {
                // Requires a non-null detected expression whenever the parsed origin is unknown.
                String lower = expression.toLowerCase();
                // The origin checks are tried in order on the expression and the first match wins.
                // For example, System.getenv(ALG) hits the environment check before the
                // parenthesis check, so it is ENVIRONMENT rather than METHOD_RETURN.
                if (isQuotedLiteral(expression) || isNumericLiteral(expression)
                        || isBooleanLiteral(expression) || "null".equals(expression)) {
                    origin = ParameterOrigin.LITERAL;
                } else if (lower.contains("getenv") || lower.contains("process.env")
                        || lower.contains("os.environ") || lower.contains("environment.get")
                        || lower.contains("env::var")) {
                    origin = ParameterOrigin.ENVIRONMENT;
                } else if (lower.contains("config") || lower.contains("setting")
                        || lower.contains("getproperty") || lower.contains("get_property")
                        || lower.contains("viper.get")) {
                    // This is plain substring matching, so any expression containing config or
                    // setting, such as appConfig.alg, counts as CONFIGURATION.
                    origin = ParameterOrigin.CONFIGURATION;
                } else if (expression.contains("(") && expression.contains(")")) {
                    origin = ParameterOrigin.METHOD_RETURN;
                } else if (expression.matches("[A-Z][A-Z0-9_]*")
                        || expression.matches("[a-zA-Z_$][a-zA-Z0-9_$]*(\\.[A-Z][A-Z0-9_]*)+")) {
                    // Matches an all-caps name like DEFAULT_ALG, or a qualified name ending in
                    // all-caps segments like Constants.DEFAULT_ALG.
                    origin = ParameterOrigin.SYMBOLIC_CONSTANT;
                } else if (expression.matches("[a-zA-Z_][a-zA-Z0-9_]*")) {
                    // A plain identifier that is not all upper-case, e.g. alg or Alg, is a local
                    // value.
                    origin = ParameterOrigin.LOCAL_VALUE;
                } else {
                    origin = ParameterOrigin.UNKNOWN;
                }
            }
            ParameterEvidenceSource source = ParameterEvidenceSource.fromText(parsed.evidenceSource());
            if (source == ParameterEvidenceSource.UNKNOWN) {
                // A flow path takes precedence over the propagated flag, so evidence with both is
                // labelled INTRAFILE_DATA_FLOW.
                if (!parsed.flowPath().isEmpty()) {
                    source = ParameterEvidenceSource.INTRAFILE_DATA_FLOW;
                } else if (parsed.propagated()) {
                    source = ParameterEvidenceSource.CONSTANT_PROPAGATION;
                } else {
                    source = ParameterEvidenceSource.DIRECT_CAPTURE;
                }
            }
            // RESOLVED always gives HIGH; otherwise a known origin gives MEDIUM and an unknown one
            // LOW, e.g. a MISSING value with a LITERAL origin is MEDIUM.
            ConfidenceScore confidence = resolution == ParameterResolution.RESOLVED
                    ? ConfidenceScore.HIGH
                    : origin == ParameterOrigin.UNKNOWN ? ConfidenceScore.LOW : ConfidenceScore.MEDIUM;
            mapped.put(name, new ParameterEvidence(
                    parsed.detectedExpression(),
                    value,
                    resolution,
                    confidence,
                    origin,
                    source,
                    parsed.flowPath(),
                    List.of()));
        }
        // The literal string UNKNOWN is treated like a missing library name, so no library entry
        // is added for it.
        if (libraryName != null && !libraryName.isBlank() && !"UNKNOWN".equals(libraryName)) {
            mapped.put("library", new ParameterEvidence(
                    libraryName,
                    libraryName,
                    ParameterResolution.RESOLVED,
                    ConfidenceScore.HIGH,
                    ParameterOrigin.RULE_METADATA,
                    ParameterEvidenceSource.RULE_METADATA,
                    List.of(),
                    List.of()));
        }
        return mapped;
    }

    private static boolean isQuotedLiteral(String value) {
        // At least two characters are required, so a lone quote is not a literal, and mixed quotes
        // such as "abc' are rejected.
        return value != null && value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\""))
                || (value.startsWith("'") && value.endsWith("'")));
    }

    private static boolean isNumericLiteral(String value) {
        // Accepts an optional sign, digits, one optional fraction and a single suffix letter, e.g.
        // 128, -1.5 or 10L; hex and exponent forms do not match.
        return value != null && value.matches("[-+]?\\d+(\\.\\d+)?[lLfFdD]?");
    }

    private static boolean isBooleanLiteral(String value) {
        // The check is case-insensitive, so TRUE and False both count, while null is checked
        // separately by the callers.
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }
}
