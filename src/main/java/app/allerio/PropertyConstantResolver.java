/*
 * Resolves crypto parameters whose text is a getProperty call with a literal key, by reading every
 * .properties file under the project directory. resolveFindings returns the findings unchanged
 * when the project is not a directory or no unresolved parameter mentions such a call, so the file
 * tree is walked only when it can help. Otherwise loadPropertyFiles gathers each key's distinct
 * values. For each finding, resolveFinding extracts the key, looks it up through resolveKeyValue
 * and swaps in a RESOLVED configuration value, building a new finding only when a parameter
 * changed.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class PropertyConstantResolver {

    /**
     * Matches .getProperty("key", "default") and also accepts a missing comma. Escaped characters
     * are allowed inside either literal, but only the key group is used and the default is
     * ignored.
     */
    private static final Pattern withDefaultPattern = Pattern.compile(
            "\\.getProperty\\s*\\(\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*(?:,\\s*)?\"((?:\\\\.|[^\"\\\\])*)\"\\s*\\)"
    );

    /**
     * Matches only the one-argument form, because a closing parenthesis must follow the first
     * literal.
     */
    private static final Pattern plainPattern = Pattern.compile(
            "\\.getProperty\\s*\\(\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*\\)"
    );

    private final ParameterEvidenceResolverCatalog resolverCatalog;

    public PropertyConstantResolver(ParameterEvidenceResolverCatalog resolverCatalog) {
        this.resolverCatalog = Objects.requireNonNull(resolverCatalog, "resolverCatalog is required");
    }

    public List<CryptoFinding> resolveFindings(List<CryptoFinding> findings, Path projectPath) {
        Objects.requireNonNull(findings, "findings are required");
        if (projectPath == null || !Files.isDirectory(projectPath) || !hasUnresolvedProperty(findings)) {
            return List.copyOf(findings);
        }
        Map<String, Set<String>> properties = loadPropertyFiles(projectPath);
        // An empty map also covers a failed walk, and in that case the findings pass through
        // unchanged.
        if (properties.isEmpty()) {
            return List.copyOf(findings);
        }
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            result.add(resolveFinding(finding, properties));
        }
        return List.copyOf(result);
    }

    private static boolean hasUnresolvedProperty(List<CryptoFinding> findings) {
        for (CryptoFinding finding : findings) {
            for (ParameterEvidence evidence : finding.parameterEvidence().values()) {
                // This pre-check ignores the resolver catalog, so the per-parameter gate in
                // resolveFinding can still leave every parameter untouched.
                if (evidence.resolution() != ParameterResolution.RESOLVED
                        && (extractPropertyKey(evidence.value()) != null
                        || extractPropertyKey(evidence.detectedExpression()) != null)) {
                    return true;
                }
            }
        }
        return false;
    }

    private CryptoFinding resolveFinding(CryptoFinding finding, Map<String, Set<String>> properties) {
        // The loop reads the original map while writes go to the ordered copy. This keeps
        // parameter order and avoids modifying a map during its own iteration.
        Map<String, ParameterEvidence> merged = new LinkedHashMap<>(finding.parameterEvidence());
        boolean changed = false;
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            // Only parameter names that the resolver catalog enables for this Java getProperty
            // rule are eligible.
            if (!resolverCatalog.supportsActiveParameter(
                    "java-properties-getproperty-literal-key",
                    "java",
                    entry.getKey()
            )) {
                continue;
            }
            ParameterEvidence evidence = entry.getValue();
            if (evidence.resolution() == ParameterResolution.RESOLVED) {
                continue;
            }
            String expression = effectiveText(evidence);
            String resolvedValue = resolveKeyValue(extractPropertyKey(expression), properties);
            // A missing, ambiguous or blank value leaves the parameter as it was. For example, a
            // line key= with nothing after the equals sign gives an empty value, which is skipped.
            if (resolvedValue == null || resolvedValue.isBlank()) {
                continue;
            }
            merged.put(entry.getKey(), resolvedEvidence(evidence, expression, resolvedValue));
            changed = true;
        }
        return changed ? copyWithParameters(finding, merged) : finding;
    }

    private static String effectiveText(ParameterEvidence evidence) {
        // The value wins when it contains a getProperty call. Otherwise the detected expression is
        // returned even if it holds none, and extractPropertyKey then yields null.
        if (extractPropertyKey(evidence.value()) != null) {
            return evidence.value();
        }
        return evidence.detectedExpression();
    }

    private static ParameterEvidence resolvedEvidence(
            ParameterEvidence original,
            String expression,
            String value
    ) {
        // The original detected expression is kept when present; only a blank one is replaced by
        // the text the key came from.
        String detectedExpression = original.detectedExpression().isBlank()
                ? nullToEmpty(expression)
                : original.detectedExpression();
        return new ParameterEvidence(
                detectedExpression,
                value,
                ParameterResolution.RESOLVED,
                ConfidenceScore.HIGH,
                ParameterOrigin.CONFIGURATION,
                ParameterEvidenceSource.CONSTANT_PROPAGATION,
                original.flowPath(),
                original.policyAssessments()
        );
    }

    // Only a key with exactly one distinct value across all property files is resolved
    private static String resolveKeyValue(PropertyKey propertyKey, Map<String, Set<String>> properties) {
        if (propertyKey == null) {
            return null;
        }
        // Example: a.properties and b.properties both setting alg=AES collapse to the single value
        // AES. If b sets alg=DES instead, the set holds two values and the key stays unresolved,
        // as does a key found in no file.
        Set<String> values = properties.get(propertyKey.key);
        if (values != null && values.size() == 1) {
            return values.iterator().next();
        }
        return null;
    }

    private Map<String, Set<String>> loadPropertyFiles(Path projectPath) {
        Map<String, Set<String>> properties = new LinkedHashMap<>();
        // Every regular file ending in .properties anywhere under the project is read. Each key
        // collects its values in first-seen order, with duplicates merged.
        try (Stream<Path> paths = Files.walk(projectPath)) {
            paths.filter(Files::isRegularFile)
                    .filter(this::isPropertiesFile)
                    .forEach(path -> {
                        Properties loaded = new Properties();
                        try (InputStream input = Files.newInputStream(path)) {
                            loaded.load(input);
                        } catch (IOException | IllegalArgumentException ignored) {
                            return;
                        }
                        for (String key : loaded.stringPropertyNames()) {
                            properties.computeIfAbsent(key, ignored -> new LinkedHashSet<>())
                                    .add(loaded.getProperty(key));
                        }
                    });
        } catch (IOException | UncheckedIOException ignored) {
            // A failure of the walk itself discards everything gathered so far.
            return Map.of();
        }
        return properties;
    }

    private boolean isPropertiesFile(Path path) {
        Path fileName = path.getFileName();
        // getFileName is null for a root path such as /, which cannot be a properties file. The
        // suffix check below is case-sensitive.
        if (fileName == null) {
            return false;
        }
        String value = fileName.toString();
        return value.endsWith(".properties");
    }

    private static PropertyKey extractPropertyKey(String expression) {
        // System.getProperty reads JVM system properties rather than files, so any expression
        // mentioning it is excluded, even if it also holds another getProperty call.
        if (expression == null || expression.isBlank() || expression.contains("System.getProperty")) {
            return null;
        }
        Matcher withDefault = withDefaultPattern.matcher(expression);
        // The two-argument form is tried first. Both patterns use find, so the first matching call
        // in the expression supplies the key.
        if (withDefault.find()) {
            return new PropertyKey(unescapeLiteral(withDefault.group(1)));
        }
        Matcher plain = plainPattern.matcher(expression);
        if (plain.find()) {
            return new PropertyKey(unescapeLiteral(plain.group(1)));
        }
        return null;
    }

    private static String unescapeLiteral(String value) {
        StringBuilder result = new StringBuilder(value.length());
        boolean escape = false;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (escape) {
                // Named escapes become control characters, and any other escaped character stands
                // for itself, so \" gives a quote and \\ a single backslash. A trailing lone
                // backslash is kept.
                result.append(switch (current) {
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    default -> current;
                });
                escape = false;
                continue;
            }
            if (current == '\\') {
                escape = true;
            } else {
                result.append(current);
            }
        }
        if (escape) {
            result.append('\\');
        }
        return result.toString();
    }

    private static CryptoFinding copyWithParameters(CryptoFinding finding, Map<String, ParameterEvidence> parameters) {
        // Arguments follow CryptoFinding's constructor order, with only the parameter map swapped
        // in. Any new CryptoFinding component has to be added here too.
        return new CryptoFinding(
                finding.ruleId(),
                finding.operation(),
                finding.cryptoConstruct(),
                finding.findingKind(),
                finding.fipsOperation(),
                finding.fipsPurpose(),
                parameters,
                finding.file(),
                finding.line(),
                finding.codeSnippet(),
                finding.antiPattern(),
                finding.riskSignals(),
                finding.confidence(),
                finding.cwes(),
                finding.quantumRisk(),
                finding.provider(),
                finding.manualAssessmentRequired(),
                finding.manualAssessmentReasons(),
                finding.objectName(),
                finding.objectScope(),
                finding.objectType(),
                finding.algorithmMetadata(),
                finding.functionMetadata(),
                finding.fipsSourceAssessment(),
                finding.catalogEvidence()
        );
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Carries the unescaped key text; null is rejected.
     */
    static final class PropertyKey {

        final String key;

        PropertyKey(String key) {
            this.key = Objects.requireNonNull(key);
        }
    }
}
