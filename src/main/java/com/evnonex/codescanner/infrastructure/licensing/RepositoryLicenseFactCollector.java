/*
 * Gathers two facts about a project for license accounting: a SHA-256 fingerprint that identifies
 * the repository, and the count of source files. collect checks the path, counts files whose names
 * end in a listed extension and that lie under no excluded directory name, and then derives the
 * fingerprint. The fingerprint hashes the first git remote url found in .git/config, or the
 * project's real path when there is none, so clones sharing a remote share a fingerprint. Failures
 * other than LicenseValidationException are reported as PROJECT_REQUIRED.
 */
package com.evnonex.codescanner.infrastructure.licensing;

import com.evnonex.codescanner.domain.model.licensing.LicenseErrorCode;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Derives a stable repository fingerprint and the number of in-scope source files. */
public final class RepositoryLicenseFactCollector {

    /**
     * Matched as lower-case name suffixes, so Main.JAVA counts as Java.
     */
    private static final Set<String> SOURCE_EXTENSIONS =
            Set.of(
                    ".java",
                    ".py",
                    ".go",
                    ".c",
                    ".h",
                    ".cc",
                    ".cpp",
                    ".cxx",
                    ".hpp",
                    ".cs",
                    ".js",
                    ".jsx",
                    ".ts",
                    ".tsx",
                    ".kt",
                    ".kts",
                    ".scala",
                    ".rb",
                    ".php",
                    ".swift",
                    ".rs");

    /**
     * Compared with every lower-cased component of a file's path relative to the project, so
     * src/Build/App.java is excluded because of Build.
     */
    private static final Set<String> EXCLUDED_DIRECTORIES =
            Set.of(
                    ".git",
                    ".gradle",
                    ".idea",
                    ".vscode",
                    "node_modules",
                    "build",
                    "dist",
                    "target",
                    "out",
                    "output",
                    "reports",
                    "vendor");

    public final RepositoryLicenseFacts collect(final Path projectPath) {
        if (projectPath == null || !Files.exists(projectPath)) {
            throw new LicenseValidationException(
                    LicenseErrorCode.PROJECT_REQUIRED,
                    "An existing project path is required by enforced license builds.");
        }
        // The absolute, normalized form is used for both walking and fingerprinting, so a relative
        // argument such as ./repo gives the same result as its full path.
        final Path normalized = projectPath.toAbsolutePath().normalize();
        try {
            final List<Path> eligible;
            if (Files.isRegularFile(normalized)) {
                // A single file counts as 1 or 0, and its fingerprint comes from its own path,
                // because a file has no .git/config beneath it.
                eligible = isEligible(normalized) ? List.of(normalized) : List.of();
            } else {
                try (final Stream<Path> paths = Files.walk(normalized)) {
                    eligible =
                            paths.filter(Files::isRegularFile)
                                    .filter(path -> !isExcluded(normalized, path))
                                    .filter(this::isEligible)
                                    .sorted(Comparator.comparing(path -> normalized.relativize(path).toString()))
                                    .collect(Collectors.toList());
                }
            }
            return new RepositoryLicenseFacts(fingerprint(normalized), eligible.size());
        } catch (LicenseValidationException propagated) {
            throw propagated;
        } catch (Exception exception) {
            throw new LicenseValidationException(
                    LicenseErrorCode.PROJECT_REQUIRED,
                    "Unable to inspect project source files: " + normalized,
                    exception);
        }
    }

    private boolean isEligible(final Path file) {
        final String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return SOURCE_EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    private boolean isExcluded(final Path root, final Path file) {
        // Iterating a Path yields its name elements. The root's own name is not among them because
        // the path is relativized first, so a project that itself lives in a build directory is
        // still counted.
        return StreamSupport.stream(root.relativize(file).spliterator(), false)
                .map(Path::toString)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(EXCLUDED_DIRECTORIES::contains);
    }

    private String fingerprint(final Path projectPath) throws Exception {
        // A blank remote, from no config or no url line, falls back to the real path with
        // separators turned to / and lower-cased, so C:\Work\Repo and c:/work/repo hash alike.
        String source = gitRemote(projectPath);
        if (source.isBlank()) {
            source = projectPath.toRealPath().toString().replace('\\', '/').toLowerCase(Locale.ROOT);
        }
        final byte[] digest =
                MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        final StringBuilder builder = new StringBuilder();
        // Each byte becomes two lower-case hex digits, giving a 64-character string for the
        // 32-byte SHA-256 digest.
        for (byte value : digest) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    private String gitRemote(final Path projectPath) {
        final Path config = projectPath.resolve(".git").resolve("config");
        if (!Files.isRegularFile(config)) {
            return "";
        }
        try {
            // The first line anywhere in the file whose trimmed text starts with url and contains
            // = supplies the value after the first =, trimmed and lower-cased. Read errors give an
            // empty result and thus the path fallback.
            for (final String line : Files.readAllLines(config, StandardCharsets.UTF_8)) {
                final String trimmed = line.trim();
                if (trimmed.startsWith("url") && trimmed.contains("=")) {
                    return trimmed.substring(trimmed.indexOf('=') + 1).trim().toLowerCase(Locale.ROOT);
                }
            }
        } catch (Exception ignored) {
            return "";
        }
        return "";
    }
}
