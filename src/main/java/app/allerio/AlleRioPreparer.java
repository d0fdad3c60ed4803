/*
 * Checks scan inputs: each scan target must exist, a requested language id is mapped to a
 * supported language, and a skip folder is turned into a project-relative path that may not leave
 * the project. The methods keep no state between calls.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.LanguageResolution;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationInput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class AlleRioPreparer {

    public final ProjectLanguageDetector languageDetector;
    public final RuleDirectoryResolver ruleDirectoryResolver;

    public AlleRioPreparer(ProjectLanguageDetector languageDetector, RuleDirectoryResolver ruleDirectoryResolver) {
        this.languageDetector = Objects.requireNonNull(languageDetector);
        this.ruleDirectoryResolver = Objects.requireNonNull(ruleDirectoryResolver);
    }

    /**
     * Throws on the first target that is null or is neither a directory nor a regular file; both
     * checks follow symbolic links.
     */
    public void validateScanTargets(AlleRioPreparationInput input) {
        for (Path path : input.scanTargetPaths()) {
            if (path == null
                    || !(Files.isDirectory(path) || Files.isRegularFile(path))) {
                throw new IllegalArgumentException("Project path does not exist or is not a source file or directory: " + path);
            }
        }
    }

    public static LanguageResolution resolveLanguage(String requestedLanguage) {
        // Lower-casing with Locale.ROOT makes 'Java' and 'JAVA' look up the same id, whatever the
        // default locale is.
        Optional<SupportedLanguage> language = SupportedLanguage.fromId(requestedLanguage.toLowerCase(Locale.ROOT));
        if (language.isPresent()) {
            return new LanguageResolution(language.get(), true, false, false, List.of());
        }
        throw new IllegalArgumentException("Unsupported language '" + requestedLanguage
                + "'. Supported languages: " + SupportedLanguage.supportedIds());
    }

    public static Path relativeSkipPath(Path skipPath, Path projectRoot) {
        // A relative skip path is made absolute against the working directory, not against
        // projectRoot. projectRoot is compared as given, so it must already be absolute and
        // normalized for a path inside it to match.
        Path absoluteSkipPath = skipPath.toAbsolutePath().normalize();
        if (!absoluteSkipPath.startsWith(projectRoot)) {
            throw new IllegalArgumentException("Skip folder must be inside the scanned project: " + skipPath);
        }
        return projectRoot.relativize(absoluteSkipPath).normalize();
    }

    public static void validateSkipFolder(Path relativePath, String originalValue) {
        // Path.startsWith compares whole name elements, so ../x is rejected while a folder named
        // ..cache passes. An empty path, which relativize gives for the root itself, is rejected
        // as blank.
        if (relativePath.isAbsolute() || relativePath.startsWith("..") || relativePath.toString().equals("..") || relativePath.toString().isBlank()) {
            throw new IllegalArgumentException("Skip folder must be relative to the scanned project and cannot traverse outside it: " + originalValue);
        }
    }
}
