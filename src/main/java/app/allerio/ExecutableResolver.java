/*
 * Resolves the AlleRio executable to run. A non-blank configured path is used unchanged. Otherwise
 * each platform-specific name is tried against every PATH directory in order, and the bare name
 * allerio is the final fallback. The OS name and PATH are read once, at construction.
 */
package app.allerio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the AlleRio executable from an explicit path or by searching PATH with platform-specific
 * names.
 */
public final class ExecutableResolver {
    private final String osName;
    private final String pathVariable;

    public ExecutableResolver() {
        this(System.getProperty("os.name", ""), System.getenv("PATH"));
    }

    private ExecutableResolver(String osName, String pathVariable) {
        // Lower-casing with Locale.ROOT keeps the contains checks independent of the default
        // locale.
        this.osName = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        this.pathVariable = pathVariable == null ? "" : pathVariable;
    }

    public String resolveExecutable(String configuredPath) {
        if (configuredPath != null && !configuredPath.isBlank()) return configuredPath;
        // Names are tried in list order, each across all PATH directories, so an earlier name wins
        // even when a later name sits in an earlier directory.
        for (String candidate : candidateNames()) {
            Path found = findInPath(candidate);
            if (found != null) return found.toString();
        }
        return "allerio";
    }

    private List<String> candidateNames() {
        if (osName.contains("win")) return List.of("allerio.exe", "allerio_windows_x86.exe");
        if (osName.contains("mac") || osName.contains("darwin")) return List.of("allerio", "allerio_osx_x86", "allerio_osx_arm64");
        return List.of("allerio", "allerio_manylinux_x86", "allerio_manylinux_aarch64");
    }

    private Path findInPath(String name) {
        for (Path directory : pathDirectories()) {
            Path candidate = directory.resolve(name);
            // On Windows only the regular-file check applies; elsewhere the file must also be
            // executable.
            if (Files.isRegularFile(candidate) && (osName.contains("win") || Files.isExecutable(candidate))) return candidate.toAbsolutePath().normalize();
        }
        return null;
    }

    private List<Path> pathDirectories() {
        var directories = new ArrayList<Path>();
        // Empty entries, such as one left by a trailing separator, are dropped.
        for (String value : pathVariable.split(File.pathSeparator)) {
            if (!value.isBlank()) directories.add(Path.of(value));
        }
        return directories;
    }
}
