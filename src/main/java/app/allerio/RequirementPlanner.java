/*
 * Decides, per assessment check key and finding, which follow-up evidence is needed, returning
 * REQUIRED with items or a fixed-text status with none. requirementsFor gives FIPS, agility and
 * risk-signal checks fixed outcomes and otherwise derives items from unresolved parameter
 * evidence, adding a quantum-strength item for a weakened quantum exposure. requirementsForChecks
 * applies rules that depend on which checks were completed and treats any check key it does not
 * name as a quantum question. Items built here are sorted by id through buildRequired.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.review.AssessmentRequirements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Derives the follow-up evidence and review requirements for each
 * assessment of a crypto finding.
 */
public final class RequirementPlanner {
    private final FipsAssessments fipsAssessments =
            new FipsAssessments();

    /**
     * Computes the base result first; only the pair QUANTUM_EXPOSURE and QUANTUM_WEAKENED changes
     * it, adding a quantum-strength item and forcing REQUIRED even when the base had no items.
     */
    public AssessmentRequirements requirementsFor(
            String checkKey,
            CryptoFinding finding,
            List<String> matchingCwes,
            String quantumStatus) {
        AssessmentRequirements base = baseRequirements(
                checkKey, finding, matchingCwes);
        if (!"QUANTUM_EXPOSURE".equals(checkKey)
                || !"QUANTUM_WEAKENED".equals(quantumStatus)) {
            return base;
        }

        List<AssessmentRequirements.Item> items =
                new ArrayList<>(base.items);
        items.add(new AssessmentRequirements.Item(
                "quantum-strength-review",
                "Effective quantum strength for the observed use",
                "The algorithm-family classification does not establish effective"
                        + " strength for this use.",
                "QUALIFIES_CONCLUSION",
                "Review applicable algorithm parameters and cryptographic use,"
                        + " then reassess."));
        String summary = "Review quantum strength";
        // The base summary is appended only when the base carried items, so a base "Required: X"
        // gives "Review quantum strength; Required: X", while an item-less base adds nothing.
        if (!base.items.isEmpty()) summary += "; " + base.summary;
        // buildRequired serves only to sort the items here; its summary is discarded in favour of
        // the one built above, and ids starting "parameter-" sort before
        // "quantum-strength-review".
        return new AssessmentRequirements(
                "REQUIRED", summary, buildRequired(items).items);
    }

    private AssessmentRequirements baseRequirements(
            String check,
            CryptoFinding finding,
            List<String> matchingCwes) {
        // Three check keys return fixed outcomes without inspecting parameters; every other key,
        // QUANTUM_EXPOSURE included, goes on to the missing-evidence scan.
        if ("FIPS_SOURCE".equals(check)) {
            return fipsAssessments.requirementsFor(
                    finding.fipsSourceAssessment());
        }
        if ("CRYPTO_AGILITY".equals(check)) {
            return withStatus("NOT_EVALUATED",
                    "Only reported indicators are available; replaceability is not fully"
                            + " assessed.");
        }
        if ("RISK_SIGNALS".equals(check)) {
            return withStatus("NOT_APPLICABLE",
                    "Signals are observations; follow-ups belong to the affected"
                            + " assessments.");
        }

        List<AssessmentRequirements.Item> missing =
                missingEvidenceItems(check, finding, matchingCwes);
        // Missing evidence wins over the quantum state, so an UNKNOWN risk yields NOT_EVALUATED
        // only when no parameter item was raised.
        if (!missing.isEmpty()) return buildRequired(missing);
        if ("QUANTUM_EXPOSURE".equals(check)
                && finding.quantumRisk() == QuantumRisk.UNKNOWN) {
            return withStatus("NOT_EVALUATED",
                    "Quantum assessment remains unknown; supported assessment evidence is"
                            + " insufficient.");
        }
        return withStatus("NONE_IDENTIFIED",
                "No additional discovery evidence requested within the available"
                        + " checks.");
    }

    /**
     * Unlike requirementsFor, this never scans parameter evidence: the result depends on the check
     * key, the two completion flags, and the finding's FIPS assessment, quantum risk and metadata.
     */
    public AssessmentRequirements requirementsForChecks(
            String check,
            CryptoFinding finding,
            List<String> matchingCwes,
            boolean cryptoAgilityChecked,
            boolean cryptoWeaknessesChecked) {
        if ("FIPS_SOURCE".equals(check)) {
            AssessmentRequirements source =
                    fipsAssessments.requirementsFor(
                            finding.fipsSourceAssessment());
            // NOT_APPLICABLE passes through unchanged; any other status but NONE_IDENTIFIED, such
            // as REQUIRED, becomes NOT_EVALUATED and loses its items, and NONE_IDENTIFIED gets its
            // own summary.
            if ("NOT_APPLICABLE".equals(source.status)) return source;
            if (!"NONE_IDENTIFIED".equals(source.status)) {
                return FipsAssessments.withStatus("NOT_EVALUATED",
                        "Source review needs remain unevaluated while checks are incomplete.");
            }
            return FipsAssessments.withStatus("NONE_IDENTIFIED",
                    "No additional source review requested. Deployed module validation is"
                            + " outside this assessment.");
        }

        if ("RISK_SIGNALS".equals(check)) {
            // Delegates to the base rule, which returns NOT_APPLICABLE for this key.
            return baseRequirements(check, finding, matchingCwes);
        }

        if ("CRYPTO_AGILITY".equals(check)) {
            if (!cryptoAgilityChecked) {
                return withStatus("NOT_EVALUATED",
                        "No complete crypto-agility assessment is implemented.");
            }
            // A completed agility check still yields one qualifying review item rather than
            // NONE_IDENTIFIED.
            return buildRequired(List.of(new AssessmentRequirements.Item(
                    "replaceability-review",
                    "Replaceability of the reported crypto choices",
                    "Reported patterns may constrain replacement; they do not prove"
                            + " migration difficulty.",
                    "QUALIFIES_CONCLUSION",
                    "Review configuration boundaries, dependencies and migration tests.")));
        }
        if ("CRYPTO_WEAKNESSES".equals(check)) {
            if (!cryptoWeaknessesChecked) {
                return withStatus("NOT_EVALUATED",
                        "No CWE reported; completeness of all applicable weakness checks is"
                                + " not established.");
            }
            return withStatus("NONE_IDENTIFIED",
                    "Reported CWE findings support remediation; follow-ups qualify remaining"
                            + " checks.");
        }

        // Any check key not handled above is treated as the quantum conclusion; an UNKNOWN risk
        // stops it before the migration rule.
        if (finding.quantumRisk() == QuantumRisk.UNKNOWN) {
            return withStatus("NOT_EVALUATED",
                    "Resolve the quantum assessment before determining review needs.");
        }
        // Migration context is requested only for asymmetric catalog algorithms rated HIGH or
        // CRITICAL; null metadata, another category or a lower risk gives NONE_IDENTIFIED.
        if (finding.algorithmMetadata() != null
                && "ASYMMETRIC".equals(
                        finding.algorithmMetadata().category())
                && (finding.quantumRisk() == QuantumRisk.HIGH
                || finding.quantumRisk() == QuantumRisk.CRITICAL)) {
            return buildRequired(List.of(new AssessmentRequirements.Item(
                    "migration-context",
                    "Production use and migration dependencies",
                    "Business applicability and dependencies determine migration"
                            + " priority, not the algorithm's quantum classification.",
                    "AFFECTS_PRIORITY",
                    "Confirm the consuming service, cryptographic purpose and"
                            + " dependencies with its owner.")));
        }
        return withStatus("NONE_IDENTIFIED",
                "No additional review requested for the reported quantum conclusion.");
    }

    private List<AssessmentRequirements.Item> missingEvidenceItems(
            String check,
            CryptoFinding finding,
            List<String> matchingCwes) {
        List<AssessmentRequirements.Item> items = new ArrayList<>();
        // Each relevant parameter whose resolution is anything but RESOLVED adds an item; a
        // RESOLVED entry with a blank value adds none here.
        for (Map.Entry<String, ParameterEvidence> entry
                : finding.parameterEvidence().entrySet()) {
            if (isRelevantParameter(check, entry.getKey())
                    && entry.getValue().resolution() != ParameterResolution.RESOLVED) {
                addParameterItem(items, entry.getKey(),
                        "The effective value is missing or unresolved.");
            }
        }
        for (String key : matchingCwes) {
            if (isRelevantParameter(check, key)) {
                addParameterItem(items, key, "Evidence contains unresolved or conflicting values.");
            }
        }
        // Without catalog metadata the algorithm must be shown by a resolved, non-blank algorithm,
        // transformation or type entry; the id check keeps this from repeating an item already
        // added for an unresolved algorithm key.
        if (finding.algorithmMetadata() == null
                && !hasResolvedParameter(finding, "algorithm", "transformation", "type")) {
            addParameterItem(items, "algorithm",
                    "The algorithm needed for applicable checks has not been established.");
        }
        // For a symmetric catalog algorithm under QUANTUM_EXPOSURE whose risk is not LOW, a key
        // size must be resolved under one of the normalized key-size names; the item's id
        // "parameter-keysize" merges with any earlier keysize item.
        if ("QUANTUM_EXPOSURE".equals(check)
                && finding.algorithmMetadata() != null
                && "SYMMETRIC".equals(
                        finding.algorithmMetadata().category())
                && finding.quantumRisk() != QuantumRisk.LOW
                && !hasResolvedParameter(finding, "keysize", "keylength",
                        "keylengthbits", "bits")) {
            addParameterItem(items, "keySize",
                    "Effective key strength is needed to qualify this"
                            + " symmetric-crypto assessment.");
        }
        return items;
    }

    /**
     * Keys are normalized before matching, so "tag_length_bits" and "tagLengthBits" both hit
     * "taglengthbits"; the quantum check also accepts modulus, curve and parameter-set names but
     * not mode, padding or iteration keys.
     */
    private static boolean isRelevantParameter(String check, String key) {
        String normalized = normalizeKey(key);
        if ("QUANTUM_EXPOSURE".equals(check)) {
            return List.of("algorithm", "transformation", "type", "keysize", "keylength",
                    "keylengthbits", "moduluslength", "bits", "curve", "parameterset")
                    .contains(normalized);
        }
        return List.of("algorithm", "transformation", "type", "protocol", "keysize",
                "keylength", "keylengthbits", "mode", "padding", "iterations",
                "iterationcount", "taglengthbits", "taglengthbytes", "authtaglength")
                .contains(normalized);
    }

    private boolean hasResolvedParameter(
            CryptoFinding finding,
            String... keys) {
        // Compares each normalized evidence key against the given list, so the keys passed in must
        // already be lower-case and free of separators.
        return finding.parameterEvidence().entrySet().stream()
                .anyMatch(entry -> List.of(keys)
                        .contains(normalizeKey(entry.getKey()))
                        && entry.getValue().resolution()
                                == ParameterResolution.RESOLVED
                        && !entry.getValue().value().isBlank());
    }

    private static void addParameterItem(
            List<AssessmentRequirements.Item> items,
            String key,
            String description) {
        // Ids come from the normalized key, so evidence under "keySize" and "key_size" produces
        // one item, labelled with whichever key arrived first.
        String id = "parameter-" + normalizeKey(key);
        if (items.stream().anyMatch(item -> item.id.equals(id))) return;
        items.add(new AssessmentRequirements.Item(id, key, description,
                "QUALIFIES_CONCLUSION",
                "Trace the effective " + key
                        + " from source or configuration, then rerun the scan."));
    }

    /**
     * Lower-cases with Locale.ROOT and drops '_' and '-', so "Key-Length_Bits" becomes
     * "keylengthbits".
     */
    private static String normalizeKey(String key) {
        return key.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }

    /**
     * Sorts a copy by id so output order does not follow map iteration, then joins each item's
     * informationNeeded text in that order; ids "parameter-keysize" and "parameter-algorithm" come
     * out algorithm first.
     */
    private static AssessmentRequirements buildRequired(
            List<AssessmentRequirements.Item> items) {
        List<AssessmentRequirements.Item> ordered = new ArrayList<>(items);
        ordered.sort(Comparator.comparing(item -> item.id));
        return new AssessmentRequirements("REQUIRED", "Required: "
                + ordered.stream()
                        .map(item -> item.informationNeeded)
                        .collect(Collectors.joining("; ")),
                ordered);
    }

    private static AssessmentRequirements withStatus(String status, String summary) {
        return new AssessmentRequirements(status, summary, List.of());
    }
}
