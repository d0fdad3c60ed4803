/*
 * Produces a FIPS source assessment for a crypto finding by building a context from the finding
 * and its group, then running ordered gates: language policy, finding kind, known operation, known
 * algorithm, rule match, rule applicability, missing evidence, and finally a clean result. The
 * first gate that fires decides the status, message, gaps and recommendations. buildAssessment
 * wraps them with metadata text, a details list and any matched rule's identifiers. One normalizer
 * instance is passed to both the context builder and the rule matcher.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsLanguagePolicy;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsViolationRule;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentContext;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FipsSourceAssessor {
    private final FipsSourceAssessmentMetadata metadata;
    private final CryptoValueNormalizer normalizer = new CryptoValueNormalizer();
    private final FipsContextBuilder contextBuilder = new FipsContextBuilder(normalizer);
    private final FipsAssessor ruleMatcher = new FipsAssessor(normalizer);

    public FipsSourceAssessor(FipsSourceAssessmentMetadata metadata) {
        this.metadata = metadata;
    }

    public FipsSourceAssessment assess(CryptoFinding finding) {
        // A lone finding is its own group; the context builder drops the repeated primary by
        // reference.
        return assessWithFindings(finding, List.of(finding));
    }

    public FipsSourceAssessment assessWithFindings(
            CryptoFinding primaryFinding,
            List<CryptoFinding> findingGroup
    ) {
        // The context is built before any gate, so even non-crypto findings go through parameter
        // merging.
        FipsSourceAssessmentContext context =
                contextBuilder.buildContext(primaryFinding, findingGroup);
        FipsLanguagePolicy policy = findPolicy(context.language());
        // A missing policy and any support level other than the exact string
        // SOURCE_RULES_AVAILABLE both stop here; because this gate runs first, a non-crypto
        // finding in an uncovered language is reported as NOT_ASSESSED, not NOT_APPLICABLE.
        if (policy == null || !"SOURCE_RULES_AVAILABLE".equals(policy.supportLevel())) {
            return buildAssessment(
                    FipsSourceAssessmentStatus.NOT_ASSESSED,
                    "This scan does not include FIPS checks for " +
                            valueOrDefault(context.language(), "this language") + " yet.",
                    List.of(),
                    List.of("Arrange a separate FIPS review if required for this deployment."),
                    null,
                    context
            ).withNotAssessedReason(FipsNotAssessedReason.LANGUAGE_NOT_COVERED);
        }
        if (isNotCryptoOperation(primaryFinding.findingKind())) {
            return buildAssessment(
                    FipsSourceAssessmentStatus.NOT_APPLICABLE,
                    "This item is not a cryptographic operation covered by the source-code FIPS review.",
                    List.of(),
                    List.of("No FIPS source action is needed for this finding."),
                    null,
                    context
            );
        }
        // An unknown operation splits on the finding's own CryptoOperation: kinds with a label,
        // such as HASHING, mean the use is outside the checks (USE_NOT_COVERED), while unlabelled
        // kinds mean the operation was not established (MISSING_OPERATION) and list it as a gap.
        // With algorithm SHA-256 and HASHING the message reads "This scan does not include a FIPS
        // check for SHA-256 hashing."
        if (context.operation() == FipsOperation.UNKNOWN) {
            String operationLabel = findingOperationLabel(primaryFinding);
            return buildAssessment(
                    FipsSourceAssessmentStatus.NOT_ASSESSED,
                    operationLabel.isBlank()
                            ? "The cryptographic action" + algorithmPhrase(context) +
                                    " was not established, so the FIPS check could not be selected."
                            : "This scan does not include a FIPS check for " +
                                    (context.algorithm().isBlank()
                                            ? ""
                                            : context.algorithm() + " ") +
                                    operationLabel + ". No FIPS conclusion was made.",
                    operationLabel.isBlank()
                            ? List.of("How this crypto object is used")
                            : List.of(),
                    List.of(operationLabel.isBlank()
                            ? "Confirm how this object is used, including its initialization and consuming calls."
                            : "Arrange a separate FIPS review if required for this deployment."),
                    null,
                    context
            ).withNotAssessedReason(operationLabel.isBlank()
                    ? FipsNotAssessedReason.MISSING_OPERATION
                    : FipsNotAssessedReason.USE_NOT_COVERED);
        }
        // Reached only with a known operation; a blank algorithm family counts as an evidence gap
        // rather than a non-assessment.
        if (context.algorithm().isBlank()) {
            return buildAssessment(
                    FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP,
                    "The algorithm used by this call is unknown, so the FIPS check cannot be completed.",
                    List.of("Algorithm name used by this call"),
                    List.of("Trace or configure the algorithm value, then rerun the scan."),
                    null,
                    context
            );
        }
        // A matched rule takes precedence over applicability and missing-evidence reasons, and its
        // fix guidance becomes the sole recommendation.
        FipsAssessor.FipsAssessment assessment = ruleMatcher.assess(context, metadata.violationRules());
        if (assessment.rule != null) {
            FipsViolationRule rule = assessment.rule;
            return buildAssessment(
                    FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION,
                    violationMessage(rule, context),
                    List.of(),
                    List.of(rule.fixGuidance()),
                    rule,
                    context
            );
        }
        // When the matcher reports its checks as not applicable to this algorithm and operation,
        // no conclusion is drawn and the reason is CHECK_NOT_COVERED.
        if (!assessment.applicable) {
            return buildAssessment(
                    FipsSourceAssessmentStatus.NOT_ASSESSED,
                    "This scan does not include a FIPS check for " +
                            context.algorithm() + " " +
                            operationLabel(context.operation()) +
                            ". No FIPS conclusion was made.",
                    List.of(),
                    List.of("Arrange a separate FIPS review if required for this deployment."),
                    null,
                    context
            ).withNotAssessedReason(FipsNotAssessedReason.CHECK_NOT_COVERED);
        }
        // Reasons become display names listed as gaps: a reason "Resolved keyLength (bits)" shows
        // as "Key length in bits", and the message says "key length in bits is unknown" because
        // the joined names are lowercased.
        if (!assessment.reasons.isEmpty()) {
            List<String> gaps = toDisplayNames(assessment.reasons);
            return buildAssessment(
                    FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP,
                    "Cannot complete the FIPS check for " +
                            context.algorithm() + " " + operationLabel(context.operation()) +
                            ": " + String.join(", ", gaps).toLowerCase(Locale.ROOT) +
                            " is unknown. Confirm the missing information to evaluate this requirement.",
                    gaps,
                    List.of("Confirm " + String.join(", ", gaps).toLowerCase(Locale.ROOT) +
                            " from the configuration or provider documentation, then repeat the review."),
                    null,
                    context
            );
        }
        policy.runtimeRequirement();
        // Reached only when the checks applied, no rule matched and no reason was reported.
        return buildAssessment(
                FipsSourceAssessmentStatus.NO_SOURCE_LEVEL_VIOLATION_DETECTED,
                "No issue found in the checked FIPS requirements for " +
                        context.algorithm() + " " + operationLabel(context.operation()) +
                        "." + keyLengthNote(context) +
                        " Deployment validation must be confirmed separately.",
                List.of(),
                List.of("Confirm the deployed module's validation, version, operating environment and approved mode."),
                null,
                context
        );
    }

    private FipsSourceAssessment buildAssessment(
            FipsSourceAssessmentStatus status,
            String message,
            List<String> gaps,
            List<String> recommendations,
            FipsViolationRule rule,
            FipsSourceAssessmentContext context
    ) {
        // Details always start with the result label, then add only the algorithm, operation,
        // purpose, variant and key length values that are known, in that order.
        List<String> details = new ArrayList<>();
        details.add("Result: " + status.displayLabel());
        if (!context.algorithm().isBlank()) {
            details.add("Algorithm identified: " + context.algorithm());
        }
        if (context.operation() != FipsOperation.UNKNOWN) {
            details.add("Crypto action: " + operationLabel(context.operation()));
        }
        if (context.purpose() != FipsPurpose.UNKNOWN) {
            details.add("Use case: " + purposeLabel(context.purpose()));
        }
        if (!context.variant().isBlank()) {
            details.add("Variant: " + context.variant());
        }
        // The note carries a leading space for use inside sentences, so it is trimmed before being
        // added here.
        String keyLengthNote = keyLengthNote(context);
        if (!keyLengthNote.isBlank()) {
            details.add(keyLengthNote.trim());
        }
        // Rule identifiers and source references are blank without a rule, and the reported
        // operation falls back to the context's operation name; the single recommendation is the
        // first listed one, else a gap summary, else a default sentence.
        return new FipsSourceAssessment(
                status,
                metadata.assessmentName(),
                metadata.standard(),
                metadata.disclaimer(),
                message,
                details,
                gaps,
                recommendations,
                recommendation(gaps, recommendations),
                rule == null ? "" : rule.ruleCode(),
                rule == null ? "" : rule.violationType(),
                rule == null ? "" : rule.severity(),
                rule == null ? context.operation().name() : rule.operation().name(),
                context.algorithm(),
                rule == null ? "" : rule.sourceDocument(),
                rule == null ? "" : rule.sourceUrl(),
                rule == null ? "" : rule.sourceSection()
        );
    }

    /**
     * Exact, case-sensitive match on the language id; the first matching policy wins, and null
     * means no policy.
     */
    private FipsLanguagePolicy findPolicy(String language) {
        for (FipsLanguagePolicy policy : metadata.languagePolicies()) {
            if (policy.language().equals(language)) {
                return policy;
            }
        }
        return null;
    }

    private static boolean isNotCryptoOperation(FindingKind findingKind) {
        return findingKind != FindingKind.CRYPTO_OPERATION;
    }

    private static String recommendation(
            List<String> gaps,
            List<String> recommendations
    ) {
        if (!recommendations.isEmpty()) {
            return recommendations.get(0);
        }
        if (!gaps.isEmpty()) {
            return "Resolve missing values: " + String.join(", ", gaps) + ".";
        }
        return "No source-code change is recommended by this FIPS source review.";
    }

    private static String violationMessage(
            FipsViolationRule rule,
            FipsSourceAssessmentContext context
    ) {
        // The description is appended after a space only when non-blank, following the key length
        // note, giving for example "RSA key generation does not meet the checked FIPS requirement.
        // Observed key length: 1024 bits." plus any description.
        String description = rule.description().isBlank()
                ? ""
                : " " + rule.description();
        return context.algorithm() + " " + operationLabel(context.operation()) +
                " does not meet the checked FIPS requirement." +
                keyLengthNote(context) + description;
    }

    private static List<String> toDisplayNames(List<String> evidenceFields) {
        List<String> displayNames = new ArrayList<>();
        for (String field : evidenceFields) {
            displayNames.add(toDisplayName(field));
        }
        // An unmodifiable copy is returned.
        return List.copyOf(displayNames);
    }

    private static String toDisplayName(String field) {
        // Removes every occurrence of the "Resolved " and "FIPS " prefixes, then maps key length,
        // algorithm and operation names case-insensitively; other fields pass through unchanged.
        String displayName = field
                .replace("Resolved ", "")
                .replace("FIPS ", "")
                .trim();
        if ("keyLength (bits)".equalsIgnoreCase(displayName) ||
                "keySize (bits)".equalsIgnoreCase(displayName)) {
            return "Key length in bits";
        }
        if ("algorithm".equalsIgnoreCase(displayName)) {
            return "Algorithm name";
        }
        if ("operation".equalsIgnoreCase(displayName)) {
            return "Crypto action";
        }
        return displayName;
    }

    private static String algorithmPhrase(FipsSourceAssessmentContext context) {
        return context.algorithm().isBlank() ? "" : " for " + context.algorithm();
    }

    private static String keyLengthNote(FipsSourceAssessmentContext context) {
        // Reads the merged keyLength evidence: "2048" yields " Observed key length: 2048 bits."
        // and a blank value yields nothing.
        String keyLength = context.evidenceValue("keyLength");
        return keyLength.isBlank() ? "" : " Observed key length: " + keyLength + " bits.";
    }

    private static String findingOperationLabel(CryptoFinding finding) {
        // Labels only HASHING, MAC, KDF_PASSWORD, KEY_EXCHANGE and RNG; every other kind gives an
        // empty label, which the unknown-operation gate treats as a missing operation.
        return switch (finding.operation()) {
            case HASHING -> "hashing";
            case MAC -> "message authentication";
            case KDF_PASSWORD -> "key derivation";
            case KEY_EXCHANGE -> "key exchange";
            case RNG -> "random number generation";
            default -> "";
        };
    }

    private static String operationLabel(FipsOperation operation) {
        // UNKNOWN and any unlisted operation read as "unknown crypto action".
        return switch (operation) {
            case ENCRYPT -> "encryption";
            case DECRYPT -> "decryption";
            case SIGN -> "signature generation";
            case VERIFY -> "signature verification";
            case KEY_GENERATE -> "key generation";
            default -> "unknown crypto action";
        };
    }

    private static String purposeLabel(FipsPurpose purpose) {
        // UNKNOWN and unlisted purposes read as "unknown use case", though buildAssessment skips
        // UNKNOWN before calling this.
        return switch (purpose) {
            case DATA_PROTECTION -> "data protection";
            case DIGITAL_SIGNATURE_GENERATION -> "digital signature generation";
            case DIGITAL_SIGNATURE_VERIFICATION -> "digital signature verification";
            case SECURITY_FUNCTION -> "security function";
            default -> "unknown use case";
        };
    }

    private static String valueOrDefault(
            String value,
            String defaultValue
    ) {
        // Treats null and blank alike, so an empty language id produces the phrase "this
        // language".
        return value == null || value.isBlank() ? defaultValue : value;
    }
}
