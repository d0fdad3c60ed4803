package allerio;

import com.fasterxml.jackson.databind.JsonNode;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;

import java.util.List;

public final class DataflowTraceParser {
    /**
     * Walks the whole tree depth-first and collects both object-form and pair-form steps at every
     * level.
     */
    public final void collectFlowSteps(JsonNode node, String operation, List<ParameterFlowStep> steps) {
        if (node == null) {
            return;
        }
        addLocationStep(node, operation, steps);
        addPairStep(node, operation, steps);
        if (node.isContainerNode()) {
            for (JsonNode child : node) {
                collectFlowSteps(child, operation, steps);
            }
        }
    }

    private static void addLocationStep(JsonNode node, String operation, List<ParameterFlowStep> steps) {
        JsonNode location = getField(node, "location");
        JsonNode content = getField(node, "content");
        if (location != null && content != null && content.isTextual()) {
            addStep(operation, location, content.asText(), steps);
        }
    }

    private static void addPairStep(JsonNode node, String operation, List<ParameterFlowStep> steps) {
        // Pair form is [location object, content text]; the path field tells it apart from other
        // two-element arrays.
        if (node.isArray() && node.size() >= 2 && node.get(0).isObject() && node.get(1).isTextual()
                && getField(node.get(0), "path") != null) {
            addStep(operation, node.get(0), node.get(1).asText(), steps);
        }
    }

    private static void addStep(
            String operation,
            JsonNode location,
            String content,
            List<ParameterFlowStep> steps) {
        String relativePath = getTextField(location, "path");
        JsonNode line = getField(getField(location, "start"), "line");
        // Steps lacking a non-blank path or an integer start line are dropped.
        if (relativePath.isBlank() || line == null || !line.canConvertToInt()) {
            return;
        }
        ParameterFlowStep step = new ParameterFlowStep(operation, relativePath, line.asInt(), content);
        // Duplicates are skipped through ParameterFlowStep equality, and the first occurrence
        // keeps its order.
        if (!steps.contains(step)) {
            steps.add(step);
        }
    }

    private static String getTextField(JsonNode node, String fieldName) {
        JsonNode field = getField(node, fieldName);
        return field != null && field.isTextual() ? field.asText() : "";
    }

    public static JsonNode getField(JsonNode node, String fieldName) {
        return node == null ? null : node.get(fieldName);
    }
}
