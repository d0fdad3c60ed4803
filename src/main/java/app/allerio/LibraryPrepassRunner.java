/*
 * Runs a library-detection prepass with AlleRio and narrows the normal rule set to the libraries
 * it found. scanWithLibraryPrepass prefers a prepass rules directory under the base directory,
 * falls back to packaged prepass rules through the materializer, and otherwise returns a synthetic
 * report with no results; the report is always associated with the given results path.
 * selectRuleFiles, which walks a directory, and filterRuleFiles, which filters a given list, share
 * one classification: rule paths that name no known library for the language are shared, paths
 * naming a detected library are library rules, and the rest are dropped. An empty selection means
 * no subset applies, which describeFallback turns into notes about using the full rule set.
 */
package app.allerio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evnonex.codescanner.domain.enums.SupportedLanguage;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioCommand;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioExecutionResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioLibraryDetectionResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RawAlleRioReport;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LibraryPrepassRunner {

    /**
     * Relative on purpose: it is resolved against baseDirectory and then a language id, giving
     * baseDirectory/postq-pqc-library-prepass-rules/<id>.
     */
    private static final Path libraryPrepassRulesRoot = Path.of("postq-pqc-library-prepass-rules");

    /**
     * Only used to build the empty payload returned when no prepass rules exist.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Path baseDirectory;
    private final AlleRioCommandFactory commandBuilder;
    private final AlleRioProcessRunner executor;
    private final AlleRioReportReader reportReader;

    public final AlleRioRuleMaterializer ruleMaterializer;

    public LibraryPrepassRunner(
            Path baseDirectory,
            AlleRioCommandFactory commandBuilder,
            AlleRioProcessRunner executor,
            AlleRioReportReader reportReader,
            AlleRioRuleMaterializer ruleMaterializer) {
        // Made absolute and normalized once, so every later resolve yields a stable absolute path.
        this.baseDirectory = Objects.requireNonNull(baseDirectory).toAbsolutePath().normalize();
        this.commandBuilder = Objects.requireNonNull(commandBuilder);
        this.executor = Objects.requireNonNull(executor);
        this.reportReader = Objects.requireNonNull(reportReader);
        this.ruleMaterializer = Objects.requireNonNull(ruleMaterializer);
    }

    public RawAlleRioReport scanWithLibraryPrepass(
            AlleRioPreparationPlan plan,
            Path prepassResultsPath
    ) {
        SupportedLanguage language = plan.languageResolution().language();

        Path prepassRulesPath =
                this.baseDirectory.resolve(libraryPrepassRulesRoot).resolve(language.id());

        // TypeScript borrows the JavaScript prepass directory only when it has none of its own;
        // other languages get no such fallback.
        if (!Files.isDirectory(prepassRulesPath)
                && language == SupportedLanguage.TYPESCRIPT) {
            prepassRulesPath =
                    this.baseDirectory
                            .resolve(libraryPrepassRulesRoot)
                            .resolve(SupportedLanguage.JAVASCRIPT.id());
        }

        if (Files.isDirectory(prepassRulesPath)) {
            this.executePrepass(plan, prepassRulesPath, prepassResultsPath);
            // executePrepass throws on a failed run before this read, so the report is read only
            // after a successful exit.
            return this.reportReader.readReport(prepassResultsPath);
        }

        // This check uses the plan's own language, so TypeScript does not borrow the JavaScript
        // packaged resource the way it borrows the JavaScript directory.
        if (!this.ruleMaterializer.hasLibraryPrepassRules(language)) {
            // With no prepass rules at all, a report with an empty "results" array is returned
            // without running AlleRio. This is later treated as no libraries detected.
            ObjectNode payload =
                    this.objectMapper.createObjectNode();

            payload.set("results", this.objectMapper.createArrayNode());

            return new RawAlleRioReport(prepassResultsPath, payload, 0);
        }

        // The report is read inside the block because the packaged prepass rules are deleted on
        // exit; the results file itself lives outside the workspace.
        try (RuleWorkspace prepassWorkspace =
                this.ruleMaterializer.materializeLibraryPrepassRules(language)) {
            this.executePrepass(plan, prepassWorkspace.path, prepassResultsPath);
            return this.reportReader.readReport(prepassResultsPath);
        }
    }

    private void executePrepass(
            AlleRioPreparationPlan plan,
            Path prepassRulesPath,
            Path prepassResultsPath
    ) {
        AlleRioCommand command =
                this.commandBuilder.buildCommandFromPath(
                        plan,
                        prepassRulesPath,
                        prepassResultsPath
                );

        AlleRioExecutionResult result =
                this.executor.execute(command);

        // A run that is not successful produces an exception carrying the exit code, and no report
        // is read.
        if (!result.successful()) {
            throw new IllegalStateException(
                    "AlleRio library prepass failed with exit code "
                            + result.exitCode()
            );
        }
    }

    /**
     * Walks rulesRoot recursively and returns absolute paths of the shared rules plus the rules of
     * detected libraries, or an empty list when no detected library has a rule there.
     */
    public List<Path> selectRuleFiles(
            Path rulesRoot,
            SupportedLanguage language,
            List<String> detectedLibraries
    ) {
        Set<String> libraries =
                expandLibraryNames(language, detectedLibraries);

        Set<String> knownLibraries =
                libraryNamesFor(language);

        List<Path> sharedRules = new ArrayList<>();
        List<Path> libraryRules = new ArrayList<>();

        try (Stream<Path> paths = Files.walk(rulesRoot)) {
            for (Path rulePath : paths
                    .filter(path -> Files.isRegularFile(path))
                    .filter(this::isYamlFile)
                    .collect(Collectors.toList())) {

                // Classification uses the path relative to rulesRoot, so directory names above the
                // root can never match a library name.
                Path relative = rulesRoot.relativize(rulePath);

                // The shared check runs first. For Java with detected "Bouncy Castle":
                // "bouncycastle/x.yaml" is a library rule, "helpers/y.yaml" and "top.yaml" are
                // shared, and "jca/z.yaml" is dropped.
                if (isSharedRule(relative, knownLibraries)) {
                    sharedRules.add(rulePath.toAbsolutePath().normalize());
                } else if (matchesAnyComponent(relative, libraries)) {
                    libraryRules.add(rulePath.toAbsolutePath().normalize());
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Unable to inspect AlleRio rules: " + rulesRoot,
                    exception
            );
        }

        // Shared rules alone are never returned; without a library-specific match the caller gets
        // an empty list and falls back to the full rule set.
        if (libraryRules.isEmpty()) {
            return List.of();
        }

        List<Path> selected = new ArrayList<>(sharedRules);
        selected.addAll(libraryRules);
        // Sorting by path text gives a deterministic order regardless of walk order or input
        // order.
        selected.sort(Comparator.comparing(Path::toString));
        return List.copyOf(selected);
    }

    /**
     * Applies the same classification as selectRuleFiles to already-relative paths, such as those
     * from a packaged manifest, and returns them unchanged rather than made absolute.
     */
    public static List<Path> filterRuleFiles(
            List<Path> rules,
            SupportedLanguage language,
            List<String> detectedLibraries) {

        if (rules.isEmpty()) {
            return List.of();
        }
        Set<String> libraries = expandLibraryNames(language, detectedLibraries);
        Set<String> knownLibraries = libraryNamesFor(language);

        List<Path> sharedRules = new ArrayList<>();
        List<Path> libraryRules = new ArrayList<>();
        for (Path rulePath : rules) {
            if (isSharedRule(rulePath, knownLibraries)) {
                sharedRules.add(rulePath);
            } else if (matchesAnyComponent(rulePath, libraries)) {
                libraryRules.add(rulePath);
            }
        }
        if (libraryRules.isEmpty()) {
            return List.of();
        }

        List<Path> selected = new ArrayList<>(sharedRules);
        selected.addAll(libraryRules);
        selected.sort(Comparator.comparing(Path::toString));
        return List.copyOf(selected);
    }

    public static List<String> describeFallback(
            List<String> detectedLibraries,
            List<Path> selectedRules) {

        // The checks are ordered: with no detected libraries, that note is used even when the
        // selection is empty too.
        if (detectedLibraries.isEmpty()) {
            return List.of("AlleRio library prepass found no supported crypto library imports; using full rule set.");
        }
        if (selectedRules.isEmpty()) {
            return List.of(
                    "AlleRio library prepass found "
                            + detectedLibraries
                            + " but no matching normal rule subset is available; using full rule set.");
        }
        // No notes when libraries were detected and a subset was chosen.
        return List.of();
    }

    private static boolean matchesAnyComponent(
            Path path,
            Set<String> expectedNames) {
        // Every component, including the file name, is normalized before matching; "jca.yaml"
        // becomes "jcayaml" and does not match "jca", so in practice directory names carry the
        // library match.
        for (int index = 0; index < path.getNameCount(); index++) {
            if (expectedNames.contains(normalizeName(path.getName(index).toString()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSharedRule(
            Path rulePath,
            Set<String> knownLibraries) {
        // A file directly in the rules root has one name component and is always shared.
        if (rulePath.getNameCount() <= 1) {
            return true;
        }
        String firstComponent = normalizeName(rulePath.getName(0).toString());
        // "helpers" and names that normalize to "cryptoagilityantipatterns", such as
        // "crypto-agility-antipatterns", are shared even if a deeper component names a library.
        if ("helpers".equals(firstComponent) || "cryptoagilityantipatterns".equals(firstComponent)) {
            return true;
        }
        // A language with no known libraries gets an empty set, so every rule counts as shared, no
        // library rule is found, and the selection comes back empty.
        return !matchesAnyComponent(rulePath, knownLibraries);
    }

    private static Set<String> expandLibraryNames(
            SupportedLanguage language,
            List<String> detectedLibraries) {

        // LinkedHashSet drops duplicate names while keeping first-seen order.
        Set<String> expanded = new LinkedHashSet<>();
        for (String library : detectedLibraries) {
            expanded.addAll(expandLibraryName(language, library));
        }
        return expanded;
    }

    private static List<String> expandLibraryName(
            SupportedLanguage language,
            String library) {

        // The aliases bridge detected names and rule directory names: for Python "Crypto" gives
        // "crypto" and "pycryptodome", for Go "gocryptox" gives "crypto", and for JavaScript or
        // TypeScript "crypto" gives "nodejscrypto".
        String normalized = normalizeName(library);
        if (language == SupportedLanguage.PYTHON && "crypto".equals(normalized)) {
            return List.of("crypto", "pycryptodome");
        }
        if (language == SupportedLanguage.GO && "gocryptox".equals(normalized)) {
            return List.of("crypto");
        }
        if ((language == SupportedLanguage.JAVASCRIPT || language == SupportedLanguage.TYPESCRIPT)
                && "crypto".equals(normalized)) {
            return List.of("nodejscrypto");
        }
        return List.of(normalized);
    }

    /**
     * Entries are already in normalizeName form, since they are compared with normalized path
     * components.
     */
    private static Set<String> libraryNamesFor(
            SupportedLanguage language) {

        if (language == SupportedLanguage.JAVA) {
            return Set.of(
                    "apachecommonscodec",
                    "bouncycastle",
                    "jca",
                    "jjwt",
                    "nimbusjosejwt",
                    "springsecurity",
                    "vault");
        }
        if (language == SupportedLanguage.PYTHON) {
            return Set.of(
                    "crypto",
                    "pycryptodome",
                    "cryptography",
                    "hashlib",
                    "hmac",
                    "cryptojwt",
                    "oqs");
        }
        if (language == SupportedLanguage.C || language == SupportedLanguage.CPP) {
            return Set.of(
                    "cryptoplusplus",
                    "gskit",
                    "libgcrypt",
                    "nettle",
                    "openssl",
                    "oqs");
        }
        if (language == SupportedLanguage.GO) {
            return Set.of(
                    "crypto",
                    "hash");
        }
        if (language == SupportedLanguage.CSHARP) {
            return Set.of("cryptography");
        }
        if (language == SupportedLanguage.JAVASCRIPT || language == SupportedLanguage.TYPESCRIPT) {
            return Set.of(
                    "nodejscrypto",
                    "jsonwebtoken",
                    "webcrypto");
        }
        // Any other language has no known libraries; see the effect noted in isSharedRule.
        return Set.of();
    }

    public static AlleRioLibraryDetectionResult createDetectionResult(
            Path prepassResultsPath,
            List<String> libraries,
            List<Path> selectedRules,
            List<String> notes) {
        return new AlleRioLibraryDetectionResult(
                prepassResultsPath,
                libraries,
                selectedRules,
                notes);
    }

    public static Path libraryPrepassResultsPath(
            AlleRioPreparationPlan preparationPlan) {
        // For a results path of /out/scan/results.json this gives
        // /out/scan/library-prepass-results.json; the output directory is used only when the
        // absolute path has no parent, as for a filesystem root.
        Path parent = preparationPlan.resultsPath().toAbsolutePath().normalize().getParent();
        return (parent == null ? preparationPlan.outputDirectory() : parent)
                .resolve("library-prepass-results.json");
    }

    public static String normalizeName(String value) {
        // Lowercases with Locale.ROOT and removes every run of characters other than a to z and 0
        // to 9; "Spring-Security" becomes "springsecurity" and "Crypto++" becomes "crypto".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    private boolean isYamlFile(Path path) {
        // The extension check ignores case, so "RULES.YML" counts as YAML.
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".yaml") || fileName.endsWith(".yml");
    }

}
