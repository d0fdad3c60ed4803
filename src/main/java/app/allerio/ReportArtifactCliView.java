/*
 * Names one generated report file by a label and a path, both required, as an immutable value
 * compared by both fields.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.Objects;

public final class ReportArtifactCliView {
    public final String name;
    public final Path path;

    /**
     * ConstructorProperties maps name and path to these parameters for tools that read it.
     */
    @ConstructorProperties({"name", "path"})
    public ReportArtifactCliView(String name, Path path) {
        // Only null is checked: the path is not tested for existence, and the name may be any
        // string.
        Objects.requireNonNull(name, "name is required");
        Objects.requireNonNull(path, "path is required");
        this.name = name;
        this.path = path;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportArtifactCliView other = (ReportArtifactCliView) o;
        return Objects.equals(name, other.name)
                && Objects.equals(path, other.path);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, path);
    }

    @Override
    public final String toString() {
        return "ReportArtifactCliView[" +
                "name=" + name + ", " +
                "path=" + path +
                ']';
    }
}
