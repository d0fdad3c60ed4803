/*
 * Turns a preparation plan and a set of rule files into an AlleRioCommand whose argument list
 * starts with the resolved executable. Two entry points pick the rule files and the working
 * directory. buildCommandFromPath discovers files under a given rules path and runs from the
 * current directory, while buildCommandFromRules prefers the plan's explicit selection and
 * otherwise uses the workspace. Both pass to assembleCommand, which fixes the argument order. Rule
 * discovery rejects non-YAML input with IllegalArgumentException and returns absolute, normalized
 * paths sorted by their string form.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioCommand;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Builds the AlleRio scan command line from a preparation plan and a set of YAML rule files.
 */
public final class AlleRioCommandFactory {
    /**
     * Finds the executable when the plan names none; the public constructor builds a default one.
     */
    private final ExecutableResolver resolver;

    public AlleRioCommandFactory() {
        this(new ExecutableResolver());
    }

    private AlleRioCommandFactory(ExecutableResolver executableResolver) {
        this.resolver = Objects.requireNonNull(executableResolver, "executableResolver is required");
    }

    /**
     * The same discovered list is used both as the tracked command files and as the --config
     * values, so each YAML file gets its own --config pair.
     */
    public AlleRioCommand buildCommandFromPath(AlleRioPreparationPlan plan, Path rulesPath, Path prepassResultsPath) {
        Objects.requireNonNull(prepassResultsPath, "prepassResultsPath is required");
        var files = collectRuleFiles(rulesPath);
        // An empty path made absolute gives the JVM's current directory, which becomes the child's
        // working directory.
        return assembleCommand(plan, files, files, Path.of("").toAbsolutePath().normalize(), prepassResultsPath);
    }

    public AlleRioCommand buildCommandFromRules(AlleRioPreparationPlan plan, RuleWorkspace rules) {
        Objects.requireNonNull(plan, "preparationPlan is required");
        Objects.requireNonNull(rules, "rules are required");
        // Only an empty selection triggers the workspace fallback; selectedRuleFiles() must not
        // return null.
        boolean selected = !plan.selectedRuleFiles().isEmpty();
        var files = selected ? normalizeRuleFiles(plan.selectedRuleFiles()) : collectRuleFiles(rules.path);
        // Without an explicit selection the workspace's relative rules path is passed as the single --config.
        return assembleCommand(plan, files, selected ? files : List.of(rules.relativePath), rules.workingDirectory, plan.resultsPath());
    }

    /**
     * For configFiles [a.yml, b.yml], skipFolders [build] and target src, the arguments are: exe
     * scan --taint-intrafile --config a.yml --config b.yml --json --output out.json --verbose
     * --force-exclude --exclude build src. Scan targets always come last. commandFiles is only
     * passed through to the command and never becomes an argument.
     */
    public AlleRioCommand assembleCommand(AlleRioPreparationPlan plan, List<Path> commandFiles, List<Path> configFiles, Path workingDirectory, Path resultsPath) {
        var arguments = new ArrayList<String>();
        arguments.add(executablePath(plan));
        arguments.add("scan");
        arguments.add("--taint-intrafile");
        for (Path file : configFiles) {
            addConfigArgument(arguments, file);
        }
        arguments.add("--json");
        arguments.add("--output");
        arguments.add(resultsPath.toString());
        arguments.add("--verbose");
        addExcludeArguments(arguments, plan.skipFolders());
        for (Path target : plan.scanTargetPaths()) {
            arguments.add(target.toString());
        }
        return new AlleRioCommand(arguments, workingDirectory, resultsPath, commandFiles, javaExecutableOf(plan));
    }

    /**
     * Each path must be an existing regular file ending in .yaml or .yml. The first failing path
     * aborts with IllegalArgumentException, and a missing file gets the same "not YAML" message.
     * The result is sorted and unmodifiable, so equal selections give the same --config order.
     */
    public static List<Path> normalizeRuleFiles(List<Path> paths) {
        var files = new ArrayList<Path>();
        for (Path path : paths) {
            if (!Files.isRegularFile(path) || !isYamlFile(path)) {
                throw new IllegalArgumentException("Selected AlleRio rule file is not YAML: " + path);
            }
            files.add(path.toAbsolutePath().normalize());
        }
        files.sort(Comparator.comparing(Path::toString));
        return List.copyOf(files);
    }

    private String executablePath(AlleRioPreparationPlan plan) {
        return resolver.resolveExecutable(plan.alleRioExecutable());
    }

    /**
     * A null or blank value falls back to the bare name java, which AlleRioProcessRunner treats as
     * meaning no custom runtime.
     */
    private static String javaExecutableOf(AlleRioPreparationPlan plan) {
        return plan.javaExecutable() == null || plan.javaExecutable().isBlank() ? "java" : plan.javaExecutable();
    }

    /**
     * A single YAML file is accepted as it is. A regular file that is not YAML falls through to
     * the directory check and is rejected there. A directory with no YAML file anywhere beneath it
     * is also an error, so callers never get an empty list.
     */
    public static List<Path> collectRuleFiles(Path rulesPath) {
        if (Files.isRegularFile(rulesPath) && isYamlFile(rulesPath)) {
            return List.of(rulesPath.toAbsolutePath().normalize());
        }
        if (!Files.isDirectory(rulesPath)) {
            throw new IllegalArgumentException("AlleRio rules path is not a directory or YAML file: " + rulesPath);
        }
        var files = walkRuleFiles(rulesPath);
        if (files.isEmpty()) {
            throw new IllegalArgumentException("No YAML AlleRio rule files found in: " + rulesPath);
        }
        return files;
    }

    private static List<Path> walkRuleFiles(Path rulesPath) {
        var files = new ArrayList<Path>();
        // Files.walk descends into every subdirectory and holds open resources, so the
        // try-with-resources must close the stream.
        try (Stream<Path> paths = Files.walk(rulesPath)) {
            for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext();) {
                Path path = iterator.next();
                if (Files.isRegularFile(path) && isYamlFile(path)) {
                    files.add(path.toAbsolutePath().normalize());
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to inspect AlleRio rules directory: " + rulesPath, ex);
        }
        // Walk order depends on the file system, so sorting keeps the --config order stable across
        // runs.
        files.sort(Comparator.comparing(Path::toString));
        return files;
    }

    private static void addConfigArgument(List<String> arguments, Path ruleFile) {
        arguments.add("--config");
        arguments.add(ruleFile.toString());
    }

    /**
     * --force-exclude is emitted once, before all the --exclude pairs, and only when at least one
     * folder is excluded.
     */
    private static void addExcludeArguments(List<String> arguments, List<String> excludedFolders) {
        if (excludedFolders.isEmpty()) {
            return;
        }
        arguments.add("--force-exclude");
        for (String folder : excludedFolders) {
            arguments.add("--exclude");
            arguments.add(folder);
        }
    }

    private static boolean isYamlFile(Path path) {
        // Only the last name element is tested, and the test ignores case, so Rules.YML counts.
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".yaml") || name.endsWith(".yml");
    }
}
