/*
 * Static helpers that pull typed values out of AlleRio result JSON without failing on absent
 * fields. The optional lookups fall back to an empty string, a NONE construct or the unknown
 * source range, while the require methods throw IllegalArgumentException. childNode is the
 * null-safe base that the text and integer readers share.
 */
package app.allerio;

import allerio.DataflowTraceParser;
import allerio.MetadataExtractor;
import com.fasterxml.jackson.databind.JsonNode;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioSourceRange;

public final class FindingJsonReader {

    public final DataflowTraceParser dataflowTraceParser = new DataflowTraceParser();
    public final MetadataExtractor metadataExtractor = new MetadataExtractor();

    public static AlleRioSourceRange toSourceRange(JsonNode node) {
        JsonNode start = node.path("start");
        JsonNode end = node.path("end");
        // path() yields missing nodes whose asInt is 0, so absent coordinates become zeros.
        // known() then decides whether the shared UNKNOWN range is returned instead.
        AlleRioSourceRange range = new AlleRioSourceRange(
                start.path("line").asInt(),
                start.path("col").asInt(),
                end.path("line").asInt(),
                end.path("col").asInt()
        );
        return range.known() ? range : AlleRioSourceRange.UNKNOWN;
    }

    public static String scopeLocation(JsonNode metadata, JsonNode metavars) {
        String scope = textField(metadata, "scope");
        // A scope that does not start with $ is used verbatim, including the empty string when
        // metadata has no scope; otherwise it names a metavariable. Example: scope $C with
        // metavars {$C: {abstract_content: Foo, start: {line: 3, col: 5}}} gives Foo@3:5.
        if (!scope.startsWith("$")) {
            return scope;
        }
        JsonNode scopeVar = childNode(metavars, scope);
        String abstractContent = textField(scopeVar, "abstract_content");
        JsonNode scopeStart = childNode(scopeVar, "start");
        JsonNode line = childNode(scopeStart, "line");
        JsonNode column = childNode(scopeStart, "col");
        // Any missing piece yields an empty location rather than a partial one.
        if (abstractContent.isBlank() || line == null || column == null || !line.canConvertToInt() || !column.canConvertToInt()) {
            return "";
        }
        return abstractContent + "@" + line.asInt() + ":" + column.asInt();
    }

    public static String cryptoConstructName(JsonNode metadata) {
        if (metadata == null) {
            return "NONE";
        }
        String actualConstruct = textField(metadata, "crypto_construct");
        // An explicit crypto_construct wins. Otherwise the construct is inferred from the
        // operation text, and an unrecognized operation maps to NONE.
        if (!isMissing(actualConstruct)) {
            return actualConstruct;
        }
        CryptoConstruct inferred = CryptoConstruct.fromText(textField(metadata, "operation"));
        return inferred == CryptoConstruct.UNKNOWN ? "NONE" : inferred.name();
    }

    public static String textField(JsonNode node, String fieldName) {
        JsonNode child = childNode(node, fieldName);
        // Non-text values such as numbers are treated like absent fields and give an empty string.
        return child != null && child.isTextual() ? child.asText() : "";
    }

    public static String requireTextField(JsonNode node, String fieldName) {
        String value = textField(node, fieldName);
        if (isMissing(value)) {
            throw new IllegalArgumentException("AlleRio result is missing required field: " + fieldName);
        }
        return value;
    }

    public static int requireIntField(JsonNode node, String fieldName) {
        JsonNode child = childNode(node, fieldName);
        // Only values Jackson can convert to int pass, so a quoted number such as "12" is
        // rejected.
        if (child == null || !child.canConvertToInt()) {
            throw new IllegalArgumentException("AlleRio result is missing required integer field: " + fieldName);
        }
        return child.asInt();
    }

    public static JsonNode childNode(JsonNode node, String fieldName) {
        return node == null ? null : node.get(fieldName);
    }

    public static boolean isMissing(String value) {
        return value == null || value.isBlank();
    }
}
