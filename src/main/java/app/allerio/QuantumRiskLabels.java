/*
 * Maps a scanner QuantumRisk plus optional catalog AlgorithmMetadata to quantum-exposure labels.
 * classify yields the wire label, and displayLabel, statusLabel and explain each turn that result
 * into their own wording, so the order of checks in classify decides all of them. The status
 * labels are matched as literal strings by OperationGroupReviewer.migrationAction. All methods are
 * static and keep no state.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;

import java.util.Locale;

/**
 * Quantum threat exposure labels, derived from a scanner QuantumRisk and the algorithm's catalog metadata.
 */
public final class QuantumRiskLabels {

    /**
     * Wire-format quantum label for a risk and its algorithm metadata.
     */
    public static String classify(QuantumRisk rawRisk, AlgorithmMetadata md) {
        // The order of checks matters. Without metadata only the raw risk counts: LOW, UNKNOWN, or
        // context-dependent for everything else. With metadata a PQC category wins even over LOW,
        // and LOW then wins over any category.
        if (md == null && rawRisk == QuantumRisk.LOW) return "NOT_QUANTUM_VULNERABLE";
        if (md == null) return rawRisk == QuantumRisk.UNKNOWN ? "UNKNOWN" : "CONTEXT_DEPENDENT";
        // The category is trimmed and upper-cased, so " pqc " matches PQC, and a null category
        // becomes the empty string, which matches no category.
        String category = normalizeCategory(md.category());
        if ("PQC".equals(category)) return "QUANTUM_RESISTANT";
        if (rawRisk == QuantumRisk.LOW) return "NOT_QUANTUM_VULNERABLE";
        // Only asymmetric algorithms with CRITICAL or HIGH risk are broken; other asymmetric risks
        // go on to the later checks.
        if ("ASYMMETRIC".equals(category) && isHighRisk(rawRisk)) return "QUANTUM_BROKEN";
        // Every symmetric-family category reaches this point with a non-LOW risk; e.g. category "
        // hash " with risk HIGH normalizes to HASH and gives QUANTUM_WEAKENED.
        if (isSymmetricCategory(category)) return "QUANTUM_WEAKENED";
        if (rawRisk == QuantumRisk.UNKNOWN) return "UNKNOWN";
        return "CONTEXT_DEPENDENT";
    }

    /**
     * Title-case display label of a wire-format label.
     */
    public static String displayLabel(String wireLabel) {
        // A string switch throws NullPointerException on null, and any unlisted label, including
        // CONTEXT_DEPENDENT, shows as "Context Dependent".
        return switch (wireLabel) {
            case "QUANTUM_BROKEN" -> "Quantum Broken";
            case "QUANTUM_WEAKENED" -> "Quantum Weakened";
            case "QUANTUM_RESISTANT" -> "Quantum Resistant";
            case "NOT_QUANTUM_VULNERABLE" -> "Not Quantum Vulnerable";
            case "UNKNOWN" -> "Unknown";
            default -> "Context Dependent";
        };
    }

    public static String statusLabel(QuantumRisk rawRisk, AlgorithmMetadata md) {
        // Any label without its own case, including CONTEXT_DEPENDENT, falls to
        // "Context-dependent".
        return switch (classify(rawRisk, md)) {
            case "QUANTUM_BROKEN" -> "Quantum-vulnerable";
            case "QUANTUM_RESISTANT" -> "Quantum-resistant";
            case "NOT_QUANTUM_VULNERABLE" -> "No direct PQC action";
            case "QUANTUM_WEAKENED" -> "Review quantum strength";
            case "UNKNOWN" -> "Unknown";
            default -> "Context-dependent";
        };
    }

    /** Algorithm-specific explanation of the quantum label. */
    public static String explain(QuantumRisk rawRisk, AlgorithmMetadata md) {
        // Missing metadata is handled before classify is called, since the branches below need the
        // algorithm name.
        if (md == null) {
            return rawRisk == QuantumRisk.LOW
                    ? "No direct PQC migration action is indicated by this assessed use. Review separate secure-coding findings; this does not establish suitability for cryptographic use."
                    : "The algorithm was not identified for this use, so a quantum-specific conclusion cannot be made. Confirm the algorithm and review any separate secure-coding findings.";
        }
        String name = md.name();
        switch (classify(rawRisk, md)) {
            case "QUANTUM_BROKEN" -> {
                return name + " is vulnerable to sufficiently capable quantum computers. Plan migration based on how it is used; increasing its key size does not remove this risk.";
            }
            case "QUANTUM_RESISTANT" -> {
                return name + " is identified as a post-quantum algorithm. Confirm the parameter set and implementation; the name alone does not validate the deployment.";
            }
            case "NOT_QUANTUM_VULNERABLE" -> {
                return name + " was identified. No direct PQC migration action is indicated by this algorithm assessment. This does not establish correct configuration or FIPS validation.";
            }
            case "QUANTUM_WEAKENED" -> {
                // A non-blank catalog quantum-impact text replaces the generic weakened wording.
                return !md.quantumImpact().isBlank()
                        ? name + " was identified. " + md.quantumImpact()
                        : name + " was identified. Quantum attacks can reduce its security margin; review its strength and use before deciding on migration. Any existing classical weakness must be addressed separately.";
            }
            default -> {
                return name + " was identified, but a quantum migration decision needs its configuration and use.";
            }
        }
    }

    private static boolean isSymmetricCategory(String normalized) {
        return "SYMMETRIC".equals(normalized)
                || "HASH".equals(normalized)
                || "MAC".equals(normalized)
                || "KDF".equals(normalized)
                || "RNG".equals(normalized);
    }

    private static boolean isHighRisk(QuantumRisk risk) {
        return risk == QuantumRisk.CRITICAL || risk == QuantumRisk.HIGH;
    }

    private static String normalizeCategory(String category) {
        // Returning an empty string keeps the equals checks in classify free of null handling.
        if (category == null) return "";
        return category.trim().toUpperCase(Locale.ROOT);
    }
}
