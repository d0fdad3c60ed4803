/*
 * Loads an AlleRio results JSON file and wraps it as a RawAlleRioReport. The report holds the
 * absolute normalized file path, the parsed tree, the number of entries in the top-level results
 * array and a count of distinct scanned paths. readReport checks the file, parses it through
 * readJson and then derives both counts. Any read or parse failure, and a missing results array,
 * surfaces as IllegalArgumentException.
 */
package app.allerio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RawAlleRioReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class AlleRioReportReader {

    private final ObjectMapper mapper;

    public AlleRioReportReader() {
        this(new ObjectMapper());
    }

    public AlleRioReportReader(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper);
    }

    public RawAlleRioReport readReport(Path resultsPath) {
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        if (!Files.isRegularFile(resultsPath)) {
            throw new IllegalArgumentException("AlleRio results file does not exist: " + resultsPath);
        }

        JsonNode json = readJson(resultsPath);
        JsonNode results = json.get("results");
        if (results == null || !results.isArray()) {
            throw new IllegalArgumentException("AlleRio results JSON must contain a top-level 'results' array: " + resultsPath);
        }
        return new RawAlleRioReport(
                resultsPath.toAbsolutePath().normalize(),
                json,
                results.size(),
                countScannedPaths(json)
        );
    }

    /**
     * Returns null rather than a number when paths.scanned is absent or not an array, or when any
     * entry is blank, not text, or not a valid path. This keeps an unknown count distinct from
     * zero, which an empty array gives. Backslashes become slashes before and after normalizing,
     * so src\A.java and src/./A.java count as one path.
     */
    private static Integer countScannedPaths(JsonNode json) {
        JsonNode scanned = json.path("paths").path("scanned");
        if (!scanned.isArray()) {
            return null;
        }
        Set<String> uniqueScannedPaths = new HashSet<>();
        for (JsonNode path : scanned) {
            if (!path.isTextual() || path.asText().isBlank()) {
                return null;
            }
            try {
                uniqueScannedPaths.add(Path.of(path.asText().replace('\\', '/')).normalize().toString().replace('\\', '/'));
            } catch (InvalidPathException exception) {
                return null;
            }
        }
        return uniqueScannedPaths.size();
    }

    private JsonNode readJson(Path resultsPath) {
        try {
            return mapper.readTree(resultsPath.toFile());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Unable to read AlleRio results JSON: " + resultsPath, exception);
        }
    }
}
