/*
 * Collects the settings resolved before a run as an immutable value: language and rules directory,
 * each with a companion source string, the two executables, the folders to skip and any warnings.
 * The constructor rejects null for every field except warnings and copies both lists. equals,
 * hashCode and toString cover all eight fields. Unlike the other views here, it carries no
 * ConstructorProperties annotation.
 */
package app.allerio;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public final class AlleRioPreparationCliView {
    public final String language;
    public final String languageSource;
    public final Path rulesDirectory;
    public final String rulesSource;
    public final String alleRioExecutable;
    public final String javaExecutable;
    public final List<String> skipFolders;
    public final List<String> warnings;

    public AlleRioPreparationCliView(
            String language,
            String languageSource,
            Path rulesDirectory,
            String rulesSource,
            String alleRioExecutable,
            String javaExecutable,
            List<String> skipFolders,
            List<String> warnings
    ) {
        // Only null is rejected; empty or blank strings are stored as given.
        Objects.requireNonNull(language, "language is required");
        Objects.requireNonNull(languageSource, "languageSource is required");
        Objects.requireNonNull(rulesDirectory, "rulesDirectory is required");
        Objects.requireNonNull(rulesSource, "rulesSource is required");
        Objects.requireNonNull(alleRioExecutable, "alleRioExecutable is required");
        Objects.requireNonNull(javaExecutable, "javaExecutable is required");
        Objects.requireNonNull(skipFolders, "skipFolders is required");
        // warnings has no explicit check, and List.copyOf throws a message-less
        // NullPointerException for a null list or a null element. Because this runs after the
        // checks above, a call with both language and warnings null reports the missing language.
        var warningsCopy = List.copyOf(warnings);
        this.language = language;
        this.languageSource = languageSource;
        this.rulesDirectory = rulesDirectory;
        this.rulesSource = rulesSource;
        this.alleRioExecutable = alleRioExecutable;
        this.javaExecutable = javaExecutable;
        // This list is copied at assignment rather than beforehand. List.copyOf still rejects any
        // null folder entry, and the stored list is unmodifiable.
        this.skipFolders = List.copyOf(skipFolders);
        this.warnings = warningsCopy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlleRioPreparationCliView other = (AlleRioPreparationCliView) o;
        return Objects.equals(language, other.language)
                && Objects.equals(languageSource, other.languageSource)
                && Objects.equals(rulesDirectory, other.rulesDirectory)
                && Objects.equals(rulesSource, other.rulesSource)
                && Objects.equals(alleRioExecutable, other.alleRioExecutable)
                && Objects.equals(javaExecutable, other.javaExecutable)
                && Objects.equals(skipFolders, other.skipFolders)
                && Objects.equals(warnings, other.warnings);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(language, languageSource, rulesDirectory, rulesSource, alleRioExecutable, javaExecutable, skipFolders, warnings);
    }

    @Override
    public final String toString() {
        return "AlleRioPreparationCliView[" +
                "language=" + language + ", " +
                "languageSource=" + languageSource + ", " +
                "rulesDirectory=" + rulesDirectory + ", " +
                "rulesSource=" + rulesSource + ", " +
                "alleRioExecutable=" + alleRioExecutable + ", " +
                "javaExecutable=" + javaExecutable + ", " +
                "skipFolders=" + skipFolders + ", " +
                "warnings=" + warnings +
                ']';
    }
}
