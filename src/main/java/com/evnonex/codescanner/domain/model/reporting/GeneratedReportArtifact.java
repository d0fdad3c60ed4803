/*
 * Names one generated report output and the path where it sits. Both the name and the path must be
 * non-null, or construction throws NullPointerException.
 */
package com.evnonex.codescanner.domain.model.reporting;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.Objects;

public record GeneratedReportArtifact(String name, Path path) {
    @ConstructorProperties({"name", "path"})
    public GeneratedReportArtifact {
        Objects.requireNonNull(name, "name is required");
        Objects.requireNonNull(path, "path is required");
    }

    public String getName() { return name; }
    public Path getPath() { return path; }
}
