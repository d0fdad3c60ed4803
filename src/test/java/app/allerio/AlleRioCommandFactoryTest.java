/*
 * Tests how the command factory turns a preparation plan and rule files into the engine's argument
 * list, and how it gathers and sorts YAML rule files from a folder tree or a list. It also tests
 * how the executable resolver searches a PATH string. Each test creates real files under the JUnit
 * temporary folder through the file helper, so every path it compares is absolute and normalized.
 * Plans come from the plan helper with a fixed Java language and rule selection. The resolver is
 * built through reflection so the test can inject an OS name and a PATH.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioCommand;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationPlan;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.LanguageResolution;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.RuleDirectorySelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlleRioCommandFactoryTest {

    @TempDir
    Path dir;

    @Test
    void assemblesScanArgumentsInContractOrder() throws IOException {
        // The executable is an existing file, and it is expected unchanged as the first argument.
        String executable = file("bin/allerio").toString();
        Path results = dir.resolve("out/results.json");
        Path first = file("rules/a.yaml");
        Path second = file("rules/b.yml");
        // Two targets and two skip folders show that each list keeps its given order in the
        // output.
        AlleRioPreparationPlan plan = plan(executable, List.of(Path.of("src"), Path.of("lib")),
                List.of("build", "node_modules"), results);

        // Both rule lists are given the same two files, so the expected output does not depend on
        // which list feeds the --config pairs.
        AlleRioCommand command = new AlleRioCommandFactory()
                .assembleCommand(plan, List.of(first, second), List.of(first, second), dir, results);

        // Expected order: executable, scan, the taint flag, one --config pair per rule file, JSON
        // output to the results path, then --verbose. After that come --force-exclude with one
        // --exclude pair per skip folder, and the targets last.
        assertEquals(List.of(executable, "scan", "--taint-intrafile",
                "--config", first.toString(), "--config", second.toString(),
                "--json", "--output", results.toString(), "--verbose",
                "--force-exclude", "--exclude", "build", "--exclude", "node_modules",
                "src", "lib"), command.arguments());
        assertEquals(results, command.resultsPath());
    }

    @Test
    void omitsForceExcludeWithoutSkipFolders() throws IOException {
        Path results = dir.resolve("results.json");
        Path rule = file("rules/a.yaml");
        // An empty skip-folder list should drop --force-exclude entirely, so --verbose sits
        // directly before the single target.
        AlleRioPreparationPlan plan = plan(file("allerio").toString(), List.of(Path.of("src")), List.of(), results);

        List<String> arguments = new AlleRioCommandFactory()
                .assembleCommand(plan, List.of(rule), List.of(rule), dir, results).arguments();

        // Only the last two arguments are compared, so this test pins the tail of the list and
        // nothing before --verbose.
        assertEquals(List.of("--verbose", "src"), arguments.subList(arguments.size() - 2, arguments.size()));
        assertFalse(arguments.contains("--force-exclude"));
    }

    @Test
    void collectRuleFilesWalksTheTreeSortedKeepingOnlyYaml() throws IOException {
        // An upper-case .YML in a subfolder checks both that the extension match ignores case and
        // that the walk descends into subfolders.
        Path nested = file("rules/sub/NESTED.YML");
        Path a = file("rules/a.yaml");
        Path z = file("rules/z.yml");
        // A .txt file and a .yaml.bak file must both be skipped; the second shows that only the
        // final extension counts.
        file("rules/notes.txt");
        file("rules/old.yaml.bak");

        // The expected order a, sub/NESTED, z follows the sorted full paths, so the nested file
        // lands between the two top-level files.
        assertEquals(List.of(a, nested, z), AlleRioCommandFactory.collectRuleFiles(dir.resolve("rules")));
        // A single YAML file passed instead of a folder yields a one-element list.
        assertEquals(List.of(a), AlleRioCommandFactory.collectRuleFiles(a));
    }

    @Test
    void collectRuleFilesRejectsNonYamlFilesAndDirectoriesWithoutYaml() throws IOException {
        // The folder that holds only a text file serves two cases: a non-YAML file, and a
        // directory without YAML.
        Path text = file("empty/readme.txt");

        assertThrows(IllegalArgumentException.class, () -> AlleRioCommandFactory.collectRuleFiles(text));
        assertThrows(IllegalArgumentException.class, () -> AlleRioCommandFactory.collectRuleFiles(dir.resolve("empty")));
        // A path that does not exist is rejected the same way as the other two.
        assertThrows(IllegalArgumentException.class, () -> AlleRioCommandFactory.collectRuleFiles(dir.resolve("missing")));
    }

    @Test
    void normalizeRuleFilesSortsAndRejectsAnyNonYamlEntry() throws IOException {
        Path b = file("sel/b.yml");
        Path a = file("sel/a.yaml");
        Path text = file("sel/c.txt");

        // Input b then a comes back sorted as a then b.
        assertEquals(List.of(a, b), AlleRioCommandFactory.normalizeRuleFiles(List.of(b, a)));
        assertThrows(IllegalArgumentException.class, () -> AlleRioCommandFactory.normalizeRuleFiles(List.of(a, text)));
        // A YAML name whose file was never created is also rejected, so the check looks at the
        // file and not only at the name.
        assertThrows(IllegalArgumentException.class,
                () -> AlleRioCommandFactory.normalizeRuleFiles(List.of(dir.resolve("sel/gone.yaml"))));
    }

    @Test
    void buildCommandFromRulesPassesSelectionOrTheWorkspaceRulesPath() throws IOException {
        Path workspaceRule = file("ws/rules/java/a.yaml");
        Path selectedB = file("picked/b.yaml");
        Path selectedA = file("picked/a.yaml");
        // The third argument, the relative path rules, is what the expected arguments show after
        // --config when nothing is selected.
        RuleWorkspace workspace = new RuleWorkspace(dir.resolve("ws"), dir.resolve("ws/rules"), Path.of("rules"));
        AlleRioPreparationPlan plan = plan(file("allerio").toString(), List.of(Path.of("src")), List.of(),
                dir.resolve("results.json"));
        AlleRioCommandFactory factory = new AlleRioCommandFactory();

        AlleRioCommand whole = factory.buildCommandFromRules(plan, workspace);
        // Indices 3 to 5 skip the executable, scan and the taint flag. Without a selection there
        // is one --config naming the relative rules path, ruleFiles still lists the YAML found
        // under ws/rules, and the working directory is the workspace root.
        assertEquals(List.of("--config", "rules", "--json"), whole.arguments().subList(3, 6));
        assertEquals(List.of(workspaceRule), whole.ruleFiles());
        assertEquals(dir.resolve("ws"), whole.workingDirectory());

        // The selection is given out of order. Each selected file gets its own --config pair, in
        // sorted order, in place of the workspace path.
        AlleRioCommand selected = factory.buildCommandFromRules(plan.withSelectedRuleFiles(List.of(selectedB, selectedA)), workspace);
        assertEquals(List.of("--config", selectedA.toString(), "--config", selectedB.toString(), "--json"),
                selected.arguments().subList(3, 8));
        assertEquals(List.of(selectedA, selectedB), selected.ruleFiles());
    }

    @Test
    void blankExecutableIsLookedUpOnPathAsAnExecutableFile() throws Exception {
        Path notExecutable = file("path1/allerio");
        Path windowsExe = file("path1/allerio.exe");
        Path executable = file("path2/allerio_manylinux_x86");
        // All three permission changes must succeed; otherwise the test fails here and does not go
        // on to assert against files whose modes are wrong.
        assertTrue(executable.toFile().setExecutable(true) && notExecutable.toFile().setExecutable(false, false)
                && windowsExe.toFile().setExecutable(false, false));
        // path1 holds a non-executable allerio and allerio.exe, and path2 holds the executable
        // allerio_manylinux_x86, joined with the platform's path separator.
        String path = dir.resolve("path1") + File.pathSeparator + dir.resolve("path2");

        // elsewhere than Windows a found name must be executable, so the next candidate name wins
        assertEquals(executable.toString(), resolver("Linux", path).resolveExecutable(" "));
        // on Windows a regular file is enough
        assertEquals(windowsExe.toString(), resolver("Windows 11", path).resolveExecutable(null));
        // nothing on PATH leaves the bare name for process start
        assertEquals("allerio", resolver("Linux", dir.resolve("nowhere").toString()).resolveExecutable(""));
    }

    /** The (osName, PATH) constructor is private; there is no other way to give it a PATH. */
    private static ExecutableResolver resolver(String osName, String pathVariable) throws Exception {
        // getDeclaredConstructor finds the private constructor, and setAccessible lifts the access
        // check so newInstance can call it.
        Constructor<ExecutableResolver> constructor = ExecutableResolver.class.getDeclaredConstructor(String.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(osName, pathVariable);
    }

    /**
     * Creates the parent folders and writes a minimal YAML body so the file exists. It returns the
     * absolute, normalized path, which matches the form the factory reports.
     */
    private Path file(String relative) throws IOException {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "rules: []\n").toAbsolutePath().normalize();
    }

    /**
     * Builds a plan rooted at the temp folder with Java as the language and fixed resolution
     * records; only the executable, targets, skip folders and results path vary between tests.
     */
    private AlleRioPreparationPlan plan(String executable, List<Path> targets, List<String> skipFolders, Path results) {
        return new AlleRioPreparationPlan(dir, targets, results, dir,
                new LanguageResolution(SupportedLanguage.JAVA, true, false, false, List.of()),
                new RuleDirectorySelection(dir, true, false, false, false, List.of()),
                executable, "java", skipFolders, List.of());
    }
}
