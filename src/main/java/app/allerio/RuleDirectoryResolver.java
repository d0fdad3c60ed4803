/*
 * Chooses where AlleRio rules for a language come from, trying three sources in order. First is a
 * language directory under postq-pqc-rules in the base directory. Next is a packaged
 * allerio-rules/<id>.yaml resource, reported as a relative packaged-rules path. Last is the
 * generic allerio-rules directory, returned with explanatory messages.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.RuleDirectorySelection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RuleDirectoryResolver {

    private static final Path postqRulesDir = Path.of("postq-pqc-rules");
    private static final Path alleRioRulesDir = Path.of("allerio-rules");

    private final Path baseDir;
    private final ScannerResourceLoader resourceLoader;

    public RuleDirectoryResolver(Path baseDir, ScannerResourceLoader resourceLoader) {
        // Making baseDir absolute and normalized here means every on-disk directory the selection
        // returns is absolute.
        this.baseDir = Objects.requireNonNull(baseDir).toAbsolutePath().normalize();
        this.resourceLoader = Objects.requireNonNull(resourceLoader, "resourceLoader is required");
    }

    public RuleDirectorySelection selectRules(SupportedLanguage language) {
        // TypeScript shares the JavaScript rule directory
        SupportedLanguage ruleLanguage = language == SupportedLanguage.TYPESCRIPT ? SupportedLanguage.JAVASCRIPT : language;
        Path languageSpecificRuleDir = baseDir.resolve(postqRulesDir).resolve(ruleLanguage.id()).normalize();
        if (Files.isDirectory(languageSpecificRuleDir)) {
            return new RuleDirectorySelection(languageSpecificRuleDir, true, false, false, false, List.of());
        }

        // The packaged lookup uses the requested language's own id. So TypeScript checks for its
        // own resource here, even though the first source used the JavaScript directory.
        String packagedRuleResource = "allerio-rules/" + language.id() + ".yaml";
        if (resourceLoader.hasResource(packagedRuleResource)) {
            Path packagedRuleFile = Path.of("packaged-rules").resolve(language.id() + ".yaml");
            return new RuleDirectorySelection(packagedRuleFile, true, false, false, true, List.of());
        }

        // The fallback always points at the generic directory, even when it is absent. Whether it
        // exists is passed as a flag and reported in the second message.
        Path genericRuleDir = baseDir.resolve(alleRioRulesDir).normalize();
        boolean genericRuleDirAvailable = Files.isDirectory(genericRuleDir);
        List<String> messages = new ArrayList<>();
        messages.add("Language-specific AlleRio rules not found: " + languageSpecificRuleDir);
        if (!genericRuleDirAvailable) {
            messages.add("Generic AlleRio rules directory not found: " + genericRuleDir);
        }
        return new RuleDirectorySelection(
                genericRuleDir,
                false,
                true,
                genericRuleDirAvailable,
                false,
                messages
        );
    }
}
