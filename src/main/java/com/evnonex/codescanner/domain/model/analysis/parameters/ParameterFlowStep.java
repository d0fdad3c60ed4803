/*
 * Immutable record for one ordered step in a parameter's flow, holding its role, file, line and
 * source content.
 */
package com.evnonex.codescanner.domain.model.analysis.parameters;

import java.beans.ConstructorProperties;
import java.util.Objects;

/**
 * One ordered step in the path from a parameter source to its use.
 */
public record ParameterFlowStep(
        String role,
        String file,
        int line,
        String content
) {
    /**
     * Names are in canonical parameter order for bean-aware binding. The three strings must not be
     * null; line is a primitive and is not range-checked, so zero or negative values are accepted.
     */
    @ConstructorProperties({"role", "file", "line", "content"})
    public ParameterFlowStep {
        Objects.requireNonNull(role, "role is required");
        Objects.requireNonNull(file, "file is required");
        Objects.requireNonNull(content, "content is required");
    }

    public String getRole() {
        return role;
    }

    public String getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public String getContent() {
        return content;
    }
}
