/*
 * Gives each supported language a lowercase id and a list of source-file extensions. Lookups by id
 * or by file name return the first matching constant in declaration order. emptyCounts builds a
 * zero-filled per-language count map of the kind mostFrequent reads to choose one language.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public enum SupportedLanguage {
  JAVA("java", ".java"),
  PYTHON("python", ".py"),
  GO("go", ".go"),
  C("c", ".c", ".h"),
  CPP("cpp", ".cpp", ".cc", ".cxx", ".hpp"),
  CSHARP("csharp", ".cs"),
  JAVASCRIPT("javascript", ".js", ".jsx"),
  TYPESCRIPT("typescript", ".ts", ".tsx"),
  RUST("rust", ".rs");

  private final String id;
  private final List<String> extensions;

  /**
   * The extension list is fixed when the constant is created, and each entry is matched as a
   * suffix of the file name.
   */
  private SupportedLanguage(String id, String... extensions) {
    this.id = id;
    this.extensions = List.of(extensions);
  }

  public final String id() {
    return this.id;
  }

  /**
   * Lowercases the name first, so "Main.JAVA" matches. A null fileName throws NullPointerException
   * here, which is why fromFileName checks for null first.
   */
  public final boolean matchesFileName(String fileName) {
    String lowerName = fileName.toLowerCase(Locale.ROOT);
    for (String extension : this.extensions) {
      if (lowerName.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lowercases but does not trim the input, so "C" finds C while " java" finds nothing.
   */
  public static Optional<SupportedLanguage> fromId(String value) {
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    String lowerId = value.toLowerCase(Locale.ROOT);
    for (SupportedLanguage language : values()) {
      if (language.id.equals(lowerId)) {
        return Optional.of(language);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns the first constant in declaration order whose extension is a suffix of the name; for
   * example "App.TSX" gives TYPESCRIPT and "util.h" gives C.
   */
  public static Optional<SupportedLanguage> fromFileName(String fileName) {
    if (fileName == null || fileName.isBlank()) {
      return Optional.empty();
    }
    for (SupportedLanguage language : values()) {
      if (language.matchesFileName(fileName)) {
        return Optional.of(language);
      }
    }
    return Optional.empty();
  }

  /**
   * Uses a strict greater-than check, so ties go to the earlier-declared language: JAVA=3 and GO=3
   * give JAVA. Missing keys count as zero, and an empty or all-zero map gives an empty Optional.
   */
  public static Optional<SupportedLanguage> mostFrequent(EnumMap<SupportedLanguage, Long> languageCounts) {
    SupportedLanguage bestLanguage = null;
    long bestCount = 0;
    for (SupportedLanguage language : SupportedLanguage.values()) {
      long count = languageCounts.getOrDefault(language, 0L);
      if (count > bestCount) {
        bestLanguage = language;
        bestCount = count;
      }
    }
    return Optional.ofNullable(bestLanguage);
  }

  /**
   * Joins the ids in declaration order with ", ", giving "java, python, go, c, cpp, csharp,
   * javascript, typescript, rust".
   */
  public static String supportedIds() {
    StringBuilder builder = new StringBuilder();
    for (SupportedLanguage language : values()) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(language.id());
    }
    return builder.toString();
  }

  /**
   * Every constant starts with an explicit 0L, so each language is present as a key even before
   * anything is counted.
   */
  public static EnumMap<SupportedLanguage, Long> emptyCounts() {
    EnumMap<SupportedLanguage, Long> counts = new EnumMap<>(SupportedLanguage.class);
    for (SupportedLanguage language : SupportedLanguage.values()) {
      counts.put(language, 0L);
    }
    return counts;
  }
}
