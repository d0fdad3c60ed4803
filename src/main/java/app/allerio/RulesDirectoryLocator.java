/*
 * Picks the directory that holds the postq-pqc-rules folder. It checks the working directory
 * first, then its scanner-service child, and falls back to the working directory when neither has
 * the folder.
 */
package app.allerio;

import java.nio.file.Files;
import java.nio.file.Path;

public final class RulesDirectoryLocator {
    private static final Path rulesDirName = Path.of("postq-pqc-rules");

    public static Path findRulesRoot() {
        Path cwd = Path.of("").toAbsolutePath().normalize();
        if (Files.isDirectory(cwd.resolve(rulesDirName))) {
            return cwd;
        }
        Path scanner = cwd.resolve("scanner-service").normalize();
        if (Files.isDirectory(scanner.resolve(rulesDirName))) {
            return scanner;
        }
        return cwd;
    }
}
