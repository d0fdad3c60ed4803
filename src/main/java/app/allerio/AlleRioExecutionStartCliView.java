/*
 * Holds the rules directory and results path for a run about to start, both required, as an
 * immutable value compared by both paths.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.Objects;

public final class AlleRioExecutionStartCliView {
    public final Path rulesDirectory;
    public final Path resultsPath;

    @ConstructorProperties({"rulesDirectory", "resultsPath"})
    public AlleRioExecutionStartCliView(Path rulesDirectory, Path resultsPath) {
        Objects.requireNonNull(rulesDirectory, "rulesDirectory is required");
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        // Paths are stored as given. Path.equals compares them without normalizing or touching the
        // file system, so rules/../rules and rules are unequal.
        this.rulesDirectory = rulesDirectory;
        this.resultsPath = resultsPath;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlleRioExecutionStartCliView other = (AlleRioExecutionStartCliView) o;
        return Objects.equals(rulesDirectory, other.rulesDirectory)
                && Objects.equals(resultsPath, other.resultsPath);
    }

    @Override
    public final int hashCode() {
        // This is an order-sensitive combination of the two paths, so swapping them changes the
        // hash.
        return Objects.hash(rulesDirectory, resultsPath);
    }

    @Override
    public final String toString() {
        return "AlleRioExecutionStartCliView[" +
                "rulesDirectory=" + rulesDirectory + ", " +
                "resultsPath=" + resultsPath +
                ']';
    }
}
