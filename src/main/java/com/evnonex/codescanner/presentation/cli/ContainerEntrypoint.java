/*
 * Turns a container launch into one of three actions: print legal texts, forward an about request,
 * or start a scan. The legal flags print and return before anything else runs. A scan needs the
 * acceptance flag; its arguments are built from environment variables with defaults, and the
 * caller's remaining arguments are appended before control passes to
 * ScannerServiceApplication.main. A failure reading the legal files ends the process with status
 * 74.
 */
package com.evnonex.codescanner.presentation.cli;

import app.allerio.LegalNoticeLoader;

import com.evnonex.codescanner.ScannerServiceApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Container front door for the code scanner image.
 *
 * <p>{@code --license} and {@code --notices} print the legal texts. Direct image scans must pass
 * {@code --license-accepted}; the scan arguments are otherwise built from environment variables.
 */
public final class ContainerEntrypoint {

    private ContainerEntrypoint() {}

    public static void main(String[] args) {
        try {
            // Flags are checked in this order with exact string matches, so --license wins over
            // --notices or acceptance when several are passed.
            if (containsArg(args, "--license")) {
                LegalNoticeLoader loader = new LegalNoticeLoader();
                // Only the primary notice files that exist in the licenses directory are printed
                List<Path> existingFiles = new ArrayList<>();
                for (String name : LegalNoticeLoader.primaryNoticeFiles) {
                    Path path = loader.licenseDirectory.resolve(name);
                    if (Files.isRegularFile(path)) {
                        existingFiles.add(path);
                    }
                }
                System.out.print(loader.concatNotices(existingFiles));
                return;
            }
            if (containsArg(args, "--notices")) {
                System.out.print(new LegalNoticeLoader().collectNoticeText());
                return;
            }
            // About requests bypass the acceptance check; legal flags are stripped before
            // forwarding.
            if (containsArg(args, "-about") || containsArg(args, "--about")) {
                ScannerServiceApplication.main(removeLegalFlags(args).toArray(String[]::new));
                return;
            }
            if (!containsArg(args, "--license-accepted")) {
                System.err.println(
                        """
                        License acceptance required.
                        To run a scan, pass --license-accepted.
                        Use --license and --notices to review the Examplesoft license, product terms, beta notice,
                        third-party notices, and source information before accepting.
                        By passing --license-accepted, you represent that you are authorized to use this
                        container under an approved Examplesoft entitlement and agree that use is governed by the
                        Examplesoft Software Product License Agreement, Examplesoft Code Scanner Product Terms, applicable
                        beta notice, and third-party licenses/notices available under /licenses.
                        If you do not agree or are not authorized, do not run the scanner.
                        """);
                // A non-zero status makes the container run fail without starting a scan.
                System.exit(64);
                return;
            }

            Map<String, String> envVars = System.getenv();
            String repoPath = getEnvOrDefault(envVars, "POSTQ_REPO_PATH", "/repo");
            String reportsPath = getEnvOrDefault(envVars, "POSTQ_REPORTS_PATH", "/reports");
            // The default project name is the last segment of repoPath, e.g. "/work/shop" gives
            // "shop", while "/" has no file name and falls back to "repo".
            String defaultProjectName = Optional.ofNullable(Path.of(repoPath).getFileName())
                    .map(Path::toString)
                    .filter(name -> !name.isBlank())
                    .orElse("repo");
            String projectName = getEnvOrDefault(envVars, "POSTQ_PROJECT_NAME", defaultProjectName);
            String projectVersion = getEnvOrDefault(envVars, "POSTQ_PROJECT_VERSION", "1.0.0");
            String language = getEnvOrDefault(envVars, "POSTQ_LANGUAGE", "");
            String allerioBinPath = getEnvOrDefault(envVars, "POSTQ_ALLERIO_PATH", "");
            String javaBinPath = getEnvOrDefault(envVars, "POSTQ_JAVA_PATH", "");

            // Environment-derived options come first and the caller's own arguments are appended
            // after them.
            List<String> translatedArgs = new ArrayList<>();
            translatedArgs.add("--project");
            translatedArgs.add(repoPath);
            translatedArgs.add("--output");
            translatedArgs.add(reportsPath);
            translatedArgs.add("--name");
            translatedArgs.add(projectName);
            translatedArgs.add("--version");
            translatedArgs.add(projectVersion);
            // Scans started here always run allerio.
            translatedArgs.add("--skip-allerio-execution");
            translatedArgs.add("false");
            // Optional options are added only for non-blank values, so an empty option value is
            // never forwarded.
            if (!language.isBlank()) {
                translatedArgs.add("--language");
                translatedArgs.add(language);
            }
            if (!allerioBinPath.isBlank()) {
                translatedArgs.add("--allerio-path");
                translatedArgs.add(allerioBinPath);
            }
            if (!javaBinPath.isBlank()) {
                translatedArgs.add("--java-path");
                translatedArgs.add(javaBinPath);
            }

            // Acceptance and legal flags are removed so that only scanner options reach the
            // application.
            translatedArgs.addAll(removeLegalFlags(args));
            ScannerServiceApplication.main(translatedArgs.toArray(String[]::new));
        } catch (IOException e) {
            System.err.println("Unable to read container legal files from /licenses: " + e.getMessage());
            System.exit(74);
        }
    }

    /**
     * Keeps the original argument order and drops every occurrence of the three legal flags.
     */
    private static List<String> removeLegalFlags(String[] args) {
        List<String> result = new ArrayList<>();
        for (String arg : args) {
            if (!isLegalFlag(arg)) {
                result.add(arg);
            }
        }
        return result;
    }

    private static boolean containsArg(String[] args, String value) {
        for (String arg : args) {
            if (value.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLegalFlag(String arg) {
        return "--license-accepted".equals(arg)
                || "--license".equals(arg)
                || "--notices".equals(arg);
    }

    /**
     * Unset and blank variables both yield the default, e.g. POSTQ_REPO_PATH set to spaces gives
     * "/repo".
     */
    private static String getEnvOrDefault(Map<String, String> envVars, String key, String defaultValue) {
        String value = envVars.get(key);
        return value != null && !value.isBlank() ? value : defaultValue;
    }
}
