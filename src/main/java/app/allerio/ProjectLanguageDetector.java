/*
 * Guesses a project's language from file names and creates output directories. For a single file,
 * detectLanguage returns the first language in enum order whose file-name match accepts it. For a
 * directory, it walks every regular file recursively and counts each file toward its first
 * matching language only. SupportedLanguage.mostFrequent then picks a language from those totals.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Optional;
import java.util.stream.Stream;

public final class ProjectLanguageDetector {

    public static Optional<SupportedLanguage> detectLanguage(Path projectPath) {
        if (Files.isRegularFile(projectPath)) {
            String fileName = projectPath.getFileName().toString();
            for (SupportedLanguage language : SupportedLanguage.values()) {
                if (language.matchesFileName(fileName)) {
                    return Optional.of(language);
                }
            }
            return Optional.empty();
        }
        EnumMap<SupportedLanguage, Long> counters = SupportedLanguage.emptyCounts();

        try (Stream<Path> paths = Files.walk(projectPath)) {
            paths.filter(Files::isRegularFile)
                    .forEach(path -> {
                        String fileName = path.getFileName().toString();
                        for (SupportedLanguage language : SupportedLanguage.values()) {
                            if (language.matchesFileName(fileName)) {
                                // The break keeps a file that several languages match from being
                                // counted twice. The increment assumes that emptyCounts holds a
                                // starting value for every language.
                                counters.put(language, counters.get(language) + 1);
                                break;
                            }
                        }
                    });
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to inspect project files: " + projectPath, exception);
        }

        return SupportedLanguage.mostFrequent(counters);
    }

    public static void createOutputDirectory(Path outputDir) {
        try {
            // Creates any missing parents and does nothing when the directory already exists.
            Files.createDirectories(outputDir);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to create output directory: " + outputDir, exception);
        }
    }
}
