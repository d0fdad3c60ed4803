/*
 * Finds the license text, preferring an inline value and otherwise reading the first regular file
 * among a fixed list of candidate paths. candidates builds that list in priority order, and
 * resolve walks it, failing with LICENSE_REQUIRED when nothing is found or when the first file
 * found cannot be read.
 */
package com.evnonex.codescanner.infrastructure.licensing;

import com.evnonex.codescanner.domain.model.licensing.LicenseErrorCode;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Resolves license material from an explicit file or documented runtime locations. */
public final class LicenseFileResolver {

    public final String resolve(final Path explicitFile, final String inline) {
        // Inline text is trimmed, while file contents are returned exactly as read.
        if (inline != null && !inline.isBlank()) {
            return inline.trim();
        }
        for (final Path candidate : candidates(explicitFile)) {
            // The null check skips an absent explicitFile; a read failure stops the search instead
            // of trying later candidates.
            if (candidate != null && Files.isRegularFile(candidate)) {
                try {
                    return Files.readString(candidate, StandardCharsets.UTF_8);
                } catch (Exception exception) {
                    throw new LicenseValidationException(
                            LicenseErrorCode.LICENSE_REQUIRED,
                            "Unable to read license file: " + candidate,
                            exception);
                }
            }
        }
        throw new LicenseValidationException(
                LicenseErrorCode.LICENSE_REQUIRED,
                "No PostQ license found. Use --license-file, POSTQ_LICENSE_PATH, or place postq.lic beside the scanner JAR.");
    }

    private List<Path> candidates(final Path explicitFile) {
        final List<Path> result = new ArrayList<>();
        // Order here is search priority: explicit file, POSTQ_LICENSE_PATH, working directory,
        // code-source directory, then its parent.
        result.add(explicitFile);
        final String fromEnvironment = System.getenv("POSTQ_LICENSE_PATH");
        if (fromEnvironment != null && !fromEnvironment.isBlank()) {
            result.add(Paths.get(fromEnvironment.trim()));
        }
        // Resolved against the working directory.
        result.add(Paths.get("postq.lic").toAbsolutePath().normalize());
        try {
            // The code source is the scanner JAR or, when run from a classes directory, that
            // directory; for a JAR at app/lib/scanner.jar the candidates are app/lib/postq.lic and
            // then app/postq.lic.
            final Path jarOrClasses = Paths.get(LicenseFileResolver.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).toAbsolutePath().normalize();
            final Path base = Files.isDirectory(jarOrClasses) ? jarOrClasses : jarOrClasses.getParent();
            if (base != null) {
                result.add(base.resolve("postq.lic"));
                if (base.getParent() != null) {
                    result.add(base.getParent().resolve("postq.lic"));
                }
            }
        } catch (Exception ignored) {
            // Ignore code-source resolution failures
        }
        return result;
    }
}
