/*
 * Turns scanner RiskSignal values into names and display entries. The anti-pattern test covers
 * eight hardcoded-choice, configuration, coupling and abstraction signals. It drives
 * antiPatternSignalNames, whose emptiness OperationGroupReviewer treats as a yes-or-no flag, and
 * the subtype fields of describeSignals. describeSignals builds each entry from describe, adds the
 * subtype keys, drops duplicates, may append a generic anti-pattern entry, and sorts by code. All
 * methods are static and keep no state.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Risk-signal names, the anti-pattern subset, and display descriptions of scanner risk signals.
 */
public final class RiskSignalDescriber {

    /** Every risk-signal name on {@code riskSignals}, in iteration order. */
    public static List<String> allSignalNames(Iterable<RiskSignal> riskSignals) {
        // Duplicates and non-anti-pattern signals are kept as they come.
        List<String> names = new ArrayList<>();
        for (RiskSignal signal : riskSignals) {
            names.add(signal.name());
        }
        return names;
    }

    /**
     * Names of the anti-pattern signals in {@code riskSignals} (hardcoded choices, missing configuration,
     * tight coupling, missing abstraction).
     */
    public static List<String> antiPatternSignalNames(Iterable<RiskSignal> riskSignals) {
        // Callers mostly test this list for emptiness; duplicates in the input stay in the list.
        List<String> names = new ArrayList<>();
        for (RiskSignal signal : riskSignals) {
            if (isAntiPattern(signal)) {
                names.add(signal.name());
            }
        }
        return names;
    }

    private static boolean isAntiPattern(RiskSignal signal) {
        return signal == RiskSignal.HARDCODED_ALGORITHM
                || signal == RiskSignal.HARDCODED_KEY_SIZE
                || signal == RiskSignal.HARDCODED_PROVIDER
                || signal == RiskSignal.HARDCODED_MODE
                || signal == RiskSignal.HARDCODED_PADDING
                || signal == RiskSignal.MISSING_ALGORITHM_CONFIGURATION
                || signal == RiskSignal.TIGHT_COUPLING
                || signal == RiskSignal.NO_ABSTRACTION_LAYER;
    }

    /**
     * Turns {@code riskSignals} into display entries with {@code code}, {@code label}, {@code subtype},
     * {@code subtypeLabel} and {@code meaning}, deduplicated and sorted by code.
     *
     * <p>When {@code genericFallback} is set and no signal is an anti-pattern, an unclassified
     * anti-pattern entry is added.
     */
    public static List<Map<String, String>> describeSignals(Iterable<RiskSignal> riskSignals,
                                                            boolean genericFallback) {
        // seenAntiPattern records whether any input signal was an anti-pattern, which decides the
        // generic fallback entry below.
        List<Map<String, String>> results = new ArrayList<>();
        boolean seenAntiPattern = false;
        for (RiskSignal signal : riskSignals) {
            boolean antiPattern = isAntiPattern(signal);
            // The compound OR keeps the flag true once it is set, whatever order the signals
            // arrive in.
            seenAntiPattern |= antiPattern;
            Map<String, String> entry = describe(signal);
            entry.put("subtype", antiPattern ? "ANTI_PATTERN" : "OTHER_SIGNAL");
            entry.put("subtypeLabel",
                    antiPattern ? "Anti-pattern"
                            : signal == RiskSignal.ALGORITHM_EXPOSURE ? "Context" : "Signal");
            // Map equality compares contents, so the mutable entry matches an earlier immutable
            // copy with the same mappings; since entries depend only on the signal, a repeated
            // signal is dropped.
            if (!results.contains(entry)) {
                results.add(Map.copyOf(entry));
            }
        }
        // The generic entry is added only when the caller asks for it and no anti-pattern signal
        // was present, including when the input is empty.
        if (genericFallback && !seenAntiPattern) {
            results.add(Map.of("code", "ANTI_PATTERN_SIGNAL",
                    "label", "Unclassified anti-pattern",
                    "subtype", "ANTI_PATTERN",
                    "subtypeLabel", "Anti-pattern",
                    "meaning", "An anti-pattern flag was reported without a named pattern; "
                            + "no specific practice is inferred."));
        }
        // Sorting happens after the fallback is added, so ANTI_PATTERN_SIGNAL takes its
        // alphabetical place among the codes; the returned list cannot be modified.
        results.sort(Comparator.comparing(entry -> entry.get("code")));
        return List.copyOf(results);
    }

    private static Map<String, String> describe(RiskSignal signal) {
        String code = signal.name();
        // Only the three exposure signals have hand-written labels; every other constant gets a
        // label built from its name.
        String label = switch (signal) {
            case ALGORITHM_EXPOSURE -> "Algorithm reference detected";
            case PROTOCOL_EXPOSURE -> "Protocol identified";
            case KEY_MATERIAL_EXPOSURE -> "Key information identified";
            default -> prettifyFallback(signal);
        };
        String meaning = switch (signal) {
            case ALGORITHM_EXPOSURE -> "Algorithm, transformation or type information was found, possibly unresolved. This is assessment context, not a weakness or proof of quantum exposure.";
            case PROTOCOL_EXPOSURE -> "Protocol information is present; its security requires separate assessment.";
            case KEY_MATERIAL_EXPOSURE -> "Key or key-size information is present; this does not establish secret leakage.";
            case HARDCODED_ALGORITHM -> "A fixed algorithm selection was reported for replaceability review.";
            case HARDCODED_KEY_SIZE -> "A fixed key-size selection was reported; fixed does not mean too small.";
            case HARDCODED_PROVIDER -> "A fixed provider selection was reported for coupling review.";
            case HARDCODED_MODE -> "A fixed mode selection was reported; read separate mode-policy findings.";
            case HARDCODED_PADDING -> "A fixed padding selection was reported; read separate padding-policy findings.";
            case MISSING_ALGORITHM_CONFIGURATION -> "A missing algorithm configuration surface was reported.";
            case TIGHT_COUPLING -> "Reported coupling may constrain cryptographic replacement.";
            case NO_ABSTRACTION_LAYER -> "Missing abstraction was reported for this use; this is not a repository-wide architecture verdict.";
            case WEAK_KEY_SIZE -> "A weak-key-size signal was reported; consult the applicable parameter policy.";
            case WEAK_RANDOMNESS -> "A randomness weakness signal was reported; consult its evidence and CWE mapping.";
            case LOW_ITERATION_COUNT -> "An iteration-count weakness signal was reported; consult its policy evidence.";
            case SHORT_AUTHENTICATION_TAG -> "A short authentication-tag signal was reported; consult its policy evidence.";
            case IMPLEMENTATION_WEAKNESS -> "An implementation weakness signal was reported; consult its supporting evidence.";
            case DATA_LONGEVITY -> "A data-longevity signal was supplied; confidentiality lifetime requires explicit business evidence.";
            default -> "A scanner observation was reported; consult its source evidence.";
        };
        // Wrapped in a mutable LinkedHashMap because describeSignals adds the subtype keys
        // afterwards, and the Map.of result cannot be modified.
        return new LinkedHashMap<>(Map.of("code", code, "label", label, "meaning", meaning));
    }

    /** Readable label built from the enum name, e.g. WEAK_KEY_SIZE becomes "Weak key size". */
    private static String prettifyFallback(RiskSignal signal) {
        // E.g. HARDCODED_KEY_SIZE becomes "hardcoded key size", and upper-casing the first
        // character gives "Hardcoded key size".
        String readable = signal.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(readable.charAt(0)) + readable.substring(1);
    }
}
