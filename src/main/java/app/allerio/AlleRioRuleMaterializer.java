/*
 * Copies packaged rule resources from a ScannerResourceLoader into fresh temporary directories and
 * hands each back as a RuleWorkspace. There are three layouts: a single merged rule file, a tree
 * of selected rule files, and a single library-prepass file, each under its own fixed subdirectory
 * of the temporary root. listPackagedRuleFiles reads a per-language manifest that callers can pass
 * back as the selection. Every directory and file is set to owner-only POSIX modes where the
 * filesystem supports them. On any failure, the partly built tree is removed, cleanup errors are
 * attached as suppressed exceptions, and the failure is rethrown as IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes packaged AlleRio rules into per-call temporary directories under prefixes that start
 * "postq-allerio-". Each workspace is returned to the caller, who must close it to delete the
 * tree.
 */
public final class AlleRioRuleMaterializer {

    /**
     * Owner read and write only, the equivalent of mode 0600.
     */
    private static final Set<PosixFilePermission> FILE_PERMISSIONS =
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
    /**
     * Owner read, write and execute, the equivalent of mode 0700; execute is needed so the owner
     * can enter and traverse the directory.
     */
    private static final Set<PosixFilePermission> DIRECTORY_PERMISSIONS =
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
    private final ScannerResourceLoader resourceLoader;

    public AlleRioRuleMaterializer(ScannerResourceLoader resourceLoader) {
        this.resourceLoader = Objects.requireNonNull(resourceLoader, "resourceLoader is required");
    }

    /** Materializes the packaged AlleRio rule set for one language into an owner-only temporary workspace. */
    public RuleWorkspace materializeRules(SupportedLanguage language, List<Path> selectedRuleFiles) {
        Objects.requireNonNull(language, "language is required");
        Objects.requireNonNull(selectedRuleFiles, "selectedRuleFiles are required");
        // A non-empty selection always wins and the merged resource is never read; an empty list
        // falls through to the single merged file.
        if (!selectedRuleFiles.isEmpty()) {
            return createSelectedWorkspace(language, selectedRuleFiles);
        }
        // For a language id of x this opens "allerio-rules/x.yaml" from the loader.
        String resource = "allerio-rules/" + language.id() + ".yaml";
        // The workspace, including an empty merged.yaml, exists before the resource is opened, so
        // a failed open still needs the workspace removed in the catch block.
        RuleWorkspace workspace = createMergedWorkspace(language);
        try (InputStream stream = resourceLoader.openResource(resource)) {
            // REPLACE_EXISTING is required because createMergedWorkspace has already created the
            // target file; without it the copy throws FileAlreadyExistsException.
            Files.copy(stream, workspace.path, StandardCopyOption.REPLACE_EXISTING);
            // Replacing a file through Files.copy can recreate it with default permissions, so the
            // owner-only mode is applied again after the copy.
            applyPermissions(workspace.path, FILE_PERMISSIONS);
            return workspace;
        } catch (IOException | RuntimeException exception) {
            closeWorkspaceQuietly(workspace, exception);
            throw new IllegalStateException("Unable to materialize packaged AlleRio rules for " + language.id(), exception);
        }
    }

    public boolean hasLibraryPrepassRules(SupportedLanguage language) {
        // Uses the same resource name as materializeLibraryPrepassRules, so a true result means
        // that method has a resource to copy.
        return resourceLoader.hasResource(libraryPrepassResourcePath(language));
    }

    /**
     * Copies the packaged library-discovery ruleset into a fresh workspace. Used as the prepass pass
     * to learn which crypto libraries are imported before selecting a smaller normal scan subset.
     */
    public RuleWorkspace materializeLibraryPrepassRules(SupportedLanguage language) {
        Objects.requireNonNull(language, "language is required");
        String resource = libraryPrepassResourcePath(language);
        // Prepass workspaces use their own directory prefix and subtree, so they never collide
        // with a normal rule workspace.
        RuleWorkspace workspace = createLibraryPrepassWorkspace(language);
        try (InputStream stream = resourceLoader.openResource(resource)) {
            // As in materializeRules, REPLACE_EXISTING is needed because the empty target file was
            // already created, and permissions are reapplied afterwards.
            Files.copy(stream, workspace.path, StandardCopyOption.REPLACE_EXISTING);
            applyPermissions(workspace.path, FILE_PERMISSIONS);
            return workspace;
        } catch (IOException | RuntimeException exception) {
            closeWorkspaceQuietly(workspace, exception);
            throw new IllegalStateException(
                    "Unable to materialize packaged AlleRio library prepass rules for " + language.id(),
                    exception);
        }
    }

    /** Lists the rule-file paths named in the packaged manifest for one language, in manifest order. */
    public List<Path> listPackagedRuleFiles(SupportedLanguage language) {
        // For a language id of x the manifest is "allerio-rule-files/x/manifest.txt"; when it is
        // absent an empty list is returned, which makes materializeRules use the merged file.
        String manifestResource = "allerio-rule-files/" + language.id() + "/manifest.txt";
        if (!resourceLoader.hasResource(manifestResource)) {
            return List.of();
        }
        try (InputStream stream = resourceLoader.openResource(manifestResource)) {
            // The manifest is decoded as UTF-8, each line is trimmed, blank lines are dropped, and
            // every remaining line becomes a relative Path; duplicates are kept and the returned
            // list is mutable.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8)
                    .lines()
                    .map(String::trim)
                    .filter(line -> !line.isBlank())
                    .map(line -> Path.of(line))
                    .collect(Collectors.toList());
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Unable to read packaged AlleRio rule manifest for " + language.id(),
                    exception);
        }
    }

    private RuleWorkspace createSelectedWorkspace(SupportedLanguage language, List<Path> selectedRuleFiles) {
        // root starts as null so that deleteTreeQuietly does nothing when createTempDirectory
        // itself fails.
        Path root = null;
        try {
            root = Files.createTempDirectory("postq-allerio-");
            applyPermissions(root, DIRECTORY_PERMISSIONS);
            Path relativeRoot = Path.of("postq-pqc-rules", language.id());
            Path languageRoot = root.resolve(relativeRoot);
            Files.createDirectories(languageRoot);
            // createDirectories uses default permissions, so both the "postq-pqc-rules" directory
            // and the language directory are restricted explicitly afterwards.
            applyPermissions(languageRoot.getParent(), DIRECTORY_PERMISSIONS);
            applyPermissions(languageRoot, DIRECTORY_PERMISSIONS);
            for (Path selectedRuleFile : selectedRuleFiles) {
                // Any absolute path, any path starting with "..", or any path whose text contains
                // ".." is refused, which also refuses names such as "a..b.yaml"; a refusal aborts
                // the whole workspace.
                if (selectedRuleFile.isAbsolute()
                        || selectedRuleFile.startsWith("..")
                        || selectedRuleFile.toString().contains("..")) {
                    throw new IllegalArgumentException("Packaged AlleRio rule selection must be relative: "
                            + selectedRuleFile);
                }
                Path normalized = selectedRuleFile.normalize();
                Path target = languageRoot.resolve(normalized);
                // Nested selections such as "dir/rule.yaml" need their parent directories created
                // under the language root before the copy.
                Files.createDirectories(target.getParent());
                try (InputStream stream = resourceLoader.openResource(
                        "allerio-rule-files/" + language.id() + "/"
                                + normalized.toString().replace('\\', '/'))) {
                    Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
                }
                applyPermissions(target, FILE_PERMISSIONS);
            }
            // This is a fallback for when close is never called; File.deleteOnExit deletes in the
            // reverse order of registration, so the inner path is attempted before the root.
            scheduleDeleteOnExit(root, languageRoot);
            // For a selection, the workspace path is the language directory itself, and its
            // relative path is "postq-pqc-rules/<language id>".
            return new RuleWorkspace(root, languageRoot, relativeRoot);
        } catch (IOException | RuntimeException exception) {
            // This also covers the IllegalArgumentException from a refused selection, so no
            // partial tree is left behind.
            deleteTreeQuietly(root, exception);
            throw new IllegalStateException("Unable to materialize selected packaged AlleRio rules for "
                    + language.id(), exception);
        }
    }

    private static RuleWorkspace createMergedWorkspace(SupportedLanguage language) {
        Path root = null;
        try {
            root = Files.createTempDirectory("postq-allerio-");
            applyPermissions(root, DIRECTORY_PERMISSIONS);
            Path relativePath = Path.of("postq-pqc-rules", language.id(), "merged.yaml");
            Path path = root.resolve(relativePath);
            Files.createDirectories(path.getParent());
            // path.getParent().getParent() is the "postq-pqc-rules" directory, which
            // createDirectories made with default permissions.
            applyPermissions(path.getParent().getParent(), DIRECTORY_PERMISSIONS);
            applyPermissions(path.getParent(), DIRECTORY_PERMISSIONS);
            // createFile would fail if the file existed, but the temporary root is new, so the
            // file is created empty here and filled later by materializeRules.
            Files.createFile(path);
            applyPermissions(path, FILE_PERMISSIONS);
            scheduleDeleteOnExit(root, path);
            return new RuleWorkspace(root, path, relativePath);
        } catch (IOException exception) {
            // Only IOException is expected from these filesystem calls; the partial tree is
            // removed before wrapping.
            deleteTreeQuietly(root, exception);
            throw new IllegalStateException("Unable to create temporary AlleRio rule workspace", exception);
        }
    }

    private static RuleWorkspace createLibraryPrepassWorkspace(SupportedLanguage language) {
        Path root = null;
        try {
            root = Files.createTempDirectory("postq-allerio-prepass-");
            applyPermissions(root, DIRECTORY_PERMISSIONS);
            Path relativePath =
                    Path.of("postq-pqc-library-prepass-rules", language.id(), "library-prepass.yaml");
            Path path = root.resolve(relativePath);
            Files.createDirectories(path.getParent());
            // As in the merged layout, this restricts the "postq-pqc-library-prepass-rules"
            // directory, and the next line restricts the language directory below it.
            applyPermissions(path.getParent().getParent(), DIRECTORY_PERMISSIONS);
            applyPermissions(path.getParent(), DIRECTORY_PERMISSIONS);
            Files.createFile(path);
            applyPermissions(path, FILE_PERMISSIONS);
            scheduleDeleteOnExit(root, path);
            return new RuleWorkspace(root, path, relativePath);
        } catch (IOException exception) {
            deleteTreeQuietly(root, exception);
            throw new IllegalStateException("Unable to create temporary AlleRio prepass workspace", exception);
        }
    }

    private static void applyPermissions(Path path, Set<PosixFilePermission> permissions)
            throws IOException {
        // IOException from setting permissions still propagates; only the unsupported-filesystem
        // case is ignored.
        try {
            Files.setPosixFilePermissions(path, permissions);
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX filesystems do not have owner-only POSIX modes.
        }
    }

    private static void scheduleDeleteOnExit(Path root, Path path) {
        root.toFile().deleteOnExit();
        path.toFile().deleteOnExit();
    }

    private static void closeWorkspaceQuietly(RuleWorkspace workspace, Exception primaryFailure) {
        try {
            // RuleWorkspace.close reports deletion problems as IllegalStateException, which is
            // attached to the primary failure so that the original error is the one thrown.
            workspace.close();
        } catch (RuntimeException cleanupFailure) {
            primaryFailure.addSuppressed(cleanupFailure);
        }
    }

    private static void deleteTreeQuietly(Path root, Exception primaryFailure) {
        // A null root means the temporary directory was never created, so there is nothing to
        // delete.
        if (root == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // In reverse natural order a child path sorts before its parent, so files are removed
            // before the directories that hold them; collecting first means the walk is not read
            // while entries are being deleted.
            for (Path item : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                deleteFileQuietly(item, primaryFailure);
            }
        } catch (IOException exception) {
            // Failures while walking are recorded on the primary exception rather than thrown, so
            // the caller's own exception is kept.
            primaryFailure.addSuppressed(exception);
        }
    }

    private static void deleteFileQuietly(Path path, Exception primaryFailure) {
        if (path == null) {
            return;
        }
        try {
            // deleteIfExists tolerates entries that are already gone; every other IOException is
            // suppressed onto the primary failure so the remaining entries are still attempted.
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            primaryFailure.addSuppressed(exception);
        }
    }

    private static String libraryPrepassResourcePath(SupportedLanguage language) {
        // For a language id of x this is "allerio-library-prepass-rules/x.yaml", shared by the
        // presence check and the copy.
        return "allerio-library-prepass-rules/" + language.id() + ".yaml";
    }
}
