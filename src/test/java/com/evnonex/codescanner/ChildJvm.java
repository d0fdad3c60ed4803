package com.evnonex.codescanner;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a main class in a child JVM (the programs call System.exit) on this JVM's class path, in
 * the working directory (the project root). The child sees no POSTQ_* variables but those passed
 * in {@code env}, keeps its license ledger and temp files in {@code tempDir}, and so never reads or
 * writes a user's license state.
 */
public final class ChildJvm {

    public record Result(int exitCode, String out, String err) {}

    private ChildJvm() {}

    public static Result run(Path tempDir, Class<?> mainClass, String... args) throws Exception {
        return run(tempDir, Map.of(), mainClass, args);
    }

    /** As {@link #run(Path, Class, String...)}, with {@code env} added to the child's environment. */
    public static Result run(Path tempDir, Map<String, String> env, Class<?> mainClass, String... args)
            throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dpostq.license.ledger.path=" + tempDir.resolve("ledger").resolve("license-ledger.json"),
                "-Djava.io.tmpdir=" + tempDir,
                mainClass.getName()));
        command.addAll(List.of(args));
        File out = tempDir.resolve("child.out").toFile();
        File err = tempDir.resolve("child.err").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
        builder.environment().keySet().removeIf(name -> name.startsWith("POSTQ_"));
        builder.environment().putAll(env);
        Process process = builder.start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("child JVM timed out: " + command);
        }
        return new Result(process.exitValue(),
                Files.readString(out.toPath(), StandardCharsets.UTF_8),
                Files.readString(err.toPath(), StandardCharsets.UTF_8));
    }

    /** Skips a test that needs "no license" when postq.lic sits at a default search location. */
    public static void assumeNoLicenseAtDefaultLocations() {
        assumeTrue(Stream.of("postq.lic", "target/classes/postq.lic", "target/postq.lic")
                        .noneMatch(name -> Files.exists(Path.of(name))),
                "a postq.lic at a default location would be read");
    }
}
