/*
 * Owns one temporary rule directory tree built by AlleRioRuleMaterializer. path is the rules
 * location handed to AlleRio, and close deletes everything under workingDirectory, deepest entries
 * first. It is meant for try-with-resources, and close is not repeatable because a second walk of
 * the removed root fails.
 */
package app.allerio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class RuleWorkspace implements AutoCloseable {

    /**
     * The temporary root; close deletes this directory and everything beneath it.
     */
    final Path workingDirectory;

    public final Path path;

    /**
     * path expressed relative to workingDirectory, for example "postq-pqc-rules/<language
     * id>/merged.yaml".
     */
    final Path relativePath;

    /**
     * Tracks the temporary AlleRio rule workspace for one scan. The path may be a merged ruleset,
     * a selected rule-file directory, or the library prepass ruleset.
     */
    RuleWorkspace(Path workingDirectory, Path path, Path relativePath) {
        this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory is required");
        this.path = Objects.requireNonNull(path, "path is required");
        this.relativePath = Objects.requireNonNull(relativePath, "relativePath is required");
    }

    @Override
    public void close() {
        IOException failure = null;
        // Deletion continues past failures; the first IOException becomes the cause and later ones
        // are suppressed onto it.
        for (Path item : listFilesDeepestFirst()) {
            try {
                Files.deleteIfExists(item);
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw new IllegalStateException("Unable to delete temporary AlleRio rule workspace: " + path, failure);
        }
    }

    private List<Path> listFilesDeepestFirst() {
        try (Stream<Path> paths = Files.walk(workingDirectory)) {
            // In reverse natural order each child sorts before its parent, so every directory is
            // already empty when its turn comes.
            return paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Unable to inspect temporary AlleRio rule workspace: " + workingDirectory,
                    exception);
        }
    }

}
