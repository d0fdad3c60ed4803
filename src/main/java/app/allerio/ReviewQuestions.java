package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.review.ReviewQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates reviewer questions and open-context descriptions from the
 * residual uncertainty in a cryptographic finding and its grouped operation.
 *
 * <p>Questions are derived from context the scanner could not determine,
 * such as parameter values missing from the traced parameters. Production
 * reachability and data-protection lifetime are always surfaced because the
 * scanner cannot determine them from source code alone.
 *
 */
public final class ReviewQuestions {

    /**
     * Builds a compact list of evidence lines (operation, source location
     * lines, algorithm, library) suitable for list-style rendering in the report.
     *
     * @param finding selector representative
     * @param group  grouped operation
     * @return evidence lines, never empty
     */
    public static List<String> buildEvidenceLines(
            CryptoFinding finding,
            CryptoOperationGroup group) {
        List<String> lines = new ArrayList<>();
        lines.add("Operation: " + operationLabel(finding, group));
        lines.add("Source locations: lines " + group.startLine() + "-" + group.endLine());
        lines.add("Algorithm: " + algorithmName(finding, group));
        // Library is shown only when traced with a non-blank value; the other three lines are
        // always present, so the list has at least three entries.
        String library = group.tracedParameters().get("library");
        if (library != null && !library.isBlank()) {
            lines.add("Library: " + library);
        }
        return lines;
    }

    /**
     * Returns descriptions of context that remains open for reviewer input.
     * Production reachability and data-protection lifetime are always
     * included because they cannot be determined from source code.
     *
     * @param finding selector representative
     * @param group  grouped operation
     * @return distinct open-context descriptions, never empty
     */
    public static List<String> openQuestionItems(
            CryptoFinding finding,
            CryptoOperationGroup group) {
        List<String> items = new ArrayList<>();
        // This matches the fallback text of algorithmName exactly; changing either string breaks
        // the runtime-algorithm question.
        if (algorithmName(finding, group).equals("Unresolved algorithm")) {
            items.add("Runtime algorithm value");
        }
        // Key-size and mode questions are skipped once any listed parameter has a non-blank traced
        // value; names are compared case-insensitively.
        if (needsKeySize(group)
                && !hasTracedValue(group, List.of(
                        "keysize", "keySize", "keyLength", "keyLengthBits",
                        "modulusLength", "bits"))) {
            items.add("Effective runtime key size");
        }
        if (needsModeOrPadding(group)
                && !hasTracedValue(group, List.of("mode", "padding"))) {
            items.add("Mode or padding");
        }
        if (needsProtocolReview(finding, group)) {
            items.add("Cryptographic purpose and consuming protocol");
        }
        // These two items are always added, so the list is never empty.
        items.add("Production reachability");
        items.add("Data-protection lifetime");
        // Duplicates are removed keeping first-seen order.
        return distinct(items);
    }

    /**
     * Returns reviewer questions derived from the open-context items: one
     * question per item, numbered in order.
     *
     * @param finding selector representative
     * @param group  grouped operation
     * @return reviewer questions
     */
    public static List<ReviewQuestion> buildReviewQuestions(
            CryptoFinding finding,
            CryptoOperationGroup group) {
        List<ReviewQuestion> questions = new ArrayList<>();
        for (String item : openQuestionItems(finding, group)) {
            // Ids count from 1 in item order, e.g. q-1, q-2.
            String id = "q-" + (questions.size() + 1);
            // Categories are chosen by substrings of the item texts above, checked in this order;
            // "Effective runtime key size" matches "key size" before anything else, and "Runtime
            // algorithm value" falls through to "algorithm" because matching is case-sensitive.
            String category = item.contains("key size") ? "KEY_SIZE"
                    : item.contains("Mode") || item.contains("padding") ? "MODE_PADDING"
                    : item.contains("Production") ? "REACHABILITY"
                    : item.contains("lifetime") ? "PROTECTION_LIFETIME"
                    : item.contains("protocol") ? "PROTOCOL_DEPENDENCY"
                    : item.contains("algorithm") ? "ALGORITHM" : "OTHER";
            // The question uses the same substring order as the category so each pair stays
            // aligned.
            String question = item.contains("key size")
                    ? "What key size is used at runtime?"
                    : item.contains("Mode") || item.contains("padding")
                    ? "What mode and padding are used at runtime?"
                    : item.contains("Production")
                    ? "Is this code path reachable in production?"
                    : item.contains("lifetime")
                    ? "How long must the protected data or system remain secure?"
                    : item.contains("protocol")
                    ? "What protocol, certificate, storage format, or external system consumes this operation?"
                    : item.contains("algorithm")
                    ? "Which algorithm value is selected at runtime?"
                    : "What missing context is required to complete review?";
            questions.add(new ReviewQuestion(id, category, question,
                    item + " is not fully determined by current scanner evidence."));
        }
        return questions;
    }

    /**
     * The algorithm name shown in core evidence, preferring the group
     * assessment's metadata, then the finding's own metadata, then a traced
     * parameter, and finally "Unresolved algorithm".
     */
    public static String algorithmName(CryptoFinding finding, CryptoOperationGroup group) {
        // Group metadata wins over the finding's own, so grouped reports name one algorithm for
        // every member.
        if (group.groupAssessment().algorithmMetadata() != null) {
            return group.groupAssessment().algorithmMetadata().name();
        }
        if (finding.algorithmMetadata() != null) {
            return finding.algorithmMetadata().name();
        }
        String traced = group.tracedParameters().get("algorithm");
        return traced == null || traced.isBlank() ? "Unresolved algorithm" : traced;
    }

    /** Operation label shown in core evidence and reviewer questions. */
    public static String operationLabel(CryptoFinding finding, CryptoOperationGroup group) {
        // A matched FIPS operation on the group assessment takes precedence over the group's
        // operation enum.
        FipsSourceAssessment assessment = group.groupAssessment().fipsSourceAssessment();
        if (assessment != null) {
            // Unrecognized matched operations fall through to the operation-based label.
            switch (assessment.matchedOperation()) {
                case "KEY_GENERATE" -> { return "Key generation"; }
                case "ENCRYPT" -> { return "Encryption"; }
                case "DECRYPT" -> { return "Decryption"; }
                case "SIGN" -> { return "Signature generation"; }
                case "VERIFY" -> { return "Signature verification"; }
                default -> { }
            }
        }
        // Asymmetric key generation for a symmetric algorithm is labelled as plain key generation,
        // not key-pair generation.
        return group.operation() == CryptoOperation.ASYMMETRIC_KEYGEN
                && isSymmetricAlgorithm(finding, group)
                        ? "Key generation"
                        : group.operation() == CryptoOperation.ASYMMETRIC_KEYGEN
                        ? "Key-pair generation"
                        : group.operation() == CryptoOperation.SYMMETRIC_ENCRYPTION
                        || group.operation() == CryptoOperation.ASYMMETRIC_ENCRYPTION
                        ? "Cipher setup or use"
                        : group.operation() == CryptoOperation.DIGITAL_SIGNATURES
                        ? "Signature setup or use"
                        : switch (group.operation()) {
                            case HASHING -> "Hashing";
                            case MAC -> "Message authentication";
                            case KDF_PASSWORD -> "Key derivation";
                            case RNG -> "Random number generation";
                            case KEY_EXCHANGE -> "Key establishment";
                            default -> "Use";
                        };
    }

    /** True when the operation calls for a key-size question. */
    public static boolean needsKeySize(CryptoOperationGroup group) {
        return group.operation() == CryptoOperation.ASYMMETRIC_KEYGEN
                || group.operation() == CryptoOperation.SYMMETRIC_ENCRYPTION;
    }

    /** True when a mode/padding question applies and no key-generation finding covers it. */
    public static boolean needsModeOrPadding(CryptoOperationGroup group) {
        // Mode and padding are asked about only for symmetric encryption, and not when any member
        // is a key-generation operation.
        return group.operation() == CryptoOperation.SYMMETRIC_ENCRYPTION
                && group.findings().stream().noneMatch(finding ->
                        finding.fipsOperation() == FipsOperation.KEY_GENERATE);
    }

    /** True when the consuming-protocol question applies to asymmetric work. */
    public static boolean needsProtocolReview(
            CryptoFinding finding,
            CryptoOperationGroup group) {
        return (finding.algorithmMetadata() != null
                && "ASYMMETRIC".equals(finding.algorithmMetadata().category()))
                || group.operation() == CryptoOperation.ASYMMETRIC_KEYGEN
                || group.operation() == CryptoOperation.DIGITAL_SIGNATURES;
    }

    private static boolean isSymmetricAlgorithm(CryptoFinding finding, CryptoOperationGroup group) {
        if (finding.algorithmMetadata() != null
                && "SYMMETRIC".equals(finding.algorithmMetadata().category())) return true;
        String algorithm = group.tracedParameters().get("algorithm");
        // The fallback checks the traced algorithm against a short fixed list, ignoring case.
        return algorithm != null && ("AES".equalsIgnoreCase(algorithm)
                || "DES".equalsIgnoreCase(algorithm) || "ChaCha20".equalsIgnoreCase(algorithm));
    }

    private static boolean hasTracedValue(CryptoOperationGroup group, List<String> names) {
        return group.tracedParameters().entrySet().stream().anyMatch(entry ->
                names.stream().anyMatch(name ->
                        entry.getKey().equalsIgnoreCase(name)
                        && entry.getValue() != null && !entry.getValue().isBlank()));
    }

    static List<String> distinct(List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            // Linear contains keeps first-seen order; the lists here are small.
            if (!result.contains(value)) result.add(value);
        }
        return result;
    }
}
