/*
 * Pushes each operation group's resolved parameters and assessment onto its member findings and
 * returns the merged findings with the rebuilt groups. Aliases are computed over ungrouped and
 * grouped findings together so both sides produce comparable construct keys. Ungrouped findings
 * are indexed first, then each updated member is put under its own key. A member therefore
 * replaces an ungrouped finding with an equal key but keeps that key's first insertion position.
 * Parameters are filled only where the member lacks them or has them MISSING, and never when the
 * group marks them as conflicting or the member treats them as call scoped.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FindingPropagator {

    private final FindingKeys keys = new FindingKeys();
    private final ManualReasonFilter reasonFilter = new ManualReasonFilter();

    /**
     * Each group's findings are expected to be disjoint from the ungrouped list; equal keys
     * collapse to the last finding put.
     */
    public final CryptoOperationGroupPropagationResult propagate(List<CryptoFinding> ungrouped, List<CryptoOperationGroup> groups) {
        List<CryptoFinding> allFindings = new ArrayList<>(ungrouped);
        for (CryptoOperationGroup group : groups) {
            allFindings.addAll(group.findings());
        }
        // Aliases over every finding let a grouped member without a context scope land on the same
        // key as a context-bearing finding at the same API range.
        Map<String, String> aliases = keys.contextScopeAliases(allFindings);
        Map<String, CryptoFinding> findingsByKey = new LinkedHashMap<>();
        // Among ungrouped findings with the same construct key, the later one overwrites the
        // earlier.
        for (CryptoFinding finding : ungrouped) {
            findingsByKey.put(keys.constructKey(finding, aliases), finding);
        }
        List<CryptoOperationGroup> updatedGroups = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            List<CryptoFinding> updatedMembers = new ArrayList<>();
            for (CryptoFinding finding : group.findings()) {
                // The conflict set depends only on the group, so it is the same for every member.
                Set<String> conflicting = new LinkedHashSet<>();
                for (CryptoOperationGroupConflict conflict : group.groupEvidence().conflicts()) {
                    conflicting.add(conflict.parameterName());
                }
                Map<String, ParameterEvidence> mergedEvidence = new LinkedHashMap<>(finding.parameterEvidence());
                boolean changed = false;
                for (var parameterEvidence : group.groupEvidence().resolvedParameters().entrySet()) {
                    if (conflicting.contains(parameterEvidence.getKey())) {
                        continue;
                    }
                    // Matching ignores case but keeps the member's spelling, so group "Algorithm"
                    // filling member "algorithm" is written under "algorithm".
                    String existingKey = findKeyIgnoreCase(mergedEvidence, parameterEvidence.getKey());
                    ParameterEvidence existing = existingKey == null ? null : mergedEvidence.get(existingKey);
                    if (existing != null && existing.resolution() != ParameterResolution.MISSING) {
                        continue;
                    }
                    String parameterName = parameterEvidence.getKey();
                    ParameterEvidence evidence = parameterEvidence.getValue();
                    // A parameter the member itself treats as call scoped is never filled from the
                    // group.
                    if (!isCallScoped(finding, parameterName)) {
                        // Retained-context evidence fills the gap even when another member
                        // resolved the parameter per call.
                        boolean fillsRetainedEvidence = evidence.evidenceSource() == ParameterEvidenceSource.RETAINED_CONTEXT;
                        // group-resolved values must not override a member that resolved the parameter per call
                        boolean fillsMemberWithoutCallScopedConflict = true;
                        for (CryptoFinding member : group.findings()) {
                            String memberKey = findKeyIgnoreCase(member.parameterEvidence(), parameterName);
                            if (memberKey != null
                                    && member.parameterEvidence().get(memberKey).resolution()
                                    == ParameterResolution.RESOLVED
                                    && isCallScoped(member, parameterName)) {
                                fillsMemberWithoutCallScopedConflict = false;
                                break;
                            }
                        }
                        if (fillsRetainedEvidence || fillsMemberWithoutCallScopedConflict) {
                            mergedEvidence.put(existingKey != null ? existingKey : parameterEvidence.getKey(), parameterEvidence.getValue());
                            changed = true;
                        }
                    }
                }
                // The original instance is kept when nothing was filled, and risk signals are
                // passed through unchanged.
                CryptoFinding updatedFinding = changed
                        ? finding.withParameterEvidenceAndRiskSignals(mergedEvidence, finding.riskSignals())
                        : finding;
                // An EMPTY assessment leaves the finding as is. Otherwise reasons the group
                // already answers are removed, the group's own reasons are appended, and the
                // manual-assessment flag becomes true exactly when any reason remains.
                if (!CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
                    CryptoOperationGroupAssessment assessment = group.groupAssessment();
                    List<String> manualReasons = mergeUnique(
                            reasonFilter.removeCoveredReasons(updatedFinding.manualAssessmentReasons(), group),
                            assessment.manualAssessmentReasons());
                    // Rebuilds the finding: risk signals and CWEs are unioned, quantum risk is
                    // taken from the group, and the group's algorithm metadata and FIPS source
                    // assessment replace the member's unless null.
                    updatedFinding = new CryptoFinding(
                            updatedFinding.ruleId(),
                            updatedFinding.operation(),
                            updatedFinding.cryptoConstruct(),
                            updatedFinding.findingKind(),
                            updatedFinding.fipsOperation(),
                            updatedFinding.fipsPurpose(),
                            updatedFinding.parameterEvidence(),
                            updatedFinding.file(),
                            updatedFinding.line(),
                            updatedFinding.codeSnippet(),
                            updatedFinding.antiPattern(),
                            mergeRiskSignals(updatedFinding.riskSignals(), assessment.riskSignals()),
                            updatedFinding.confidence(),
                            mergeUnique(updatedFinding.cwes(), assessment.cwes()),
                            assessment.highestQuantumRisk(),
                            updatedFinding.provider(),
                            !manualReasons.isEmpty(),
                            manualReasons,
                            updatedFinding.objectName(),
                            updatedFinding.objectScope(),
                            updatedFinding.objectType(),
                            assessment.algorithmMetadata() == null
                                    ? updatedFinding.algorithmMetadata() : assessment.algorithmMetadata(),
                            updatedFinding.functionMetadata(),
                            assessment.fipsSourceAssessment() == null
                                    ? updatedFinding.fipsSourceAssessment() : assessment.fipsSourceAssessment(),
                            updatedFinding.catalogEvidence()
                    );
                }
                // The key is computed from the updated finding, after filling.
                findingsByKey.put(keys.constructKey(updatedFinding, aliases), updatedFinding);
                updatedMembers.add(updatedFinding);
            }
            updatedGroups.add(group.withFindings(updatedMembers));
        }
        return new CryptoOperationGroupPropagationResult(new ArrayList<>(findingsByKey.values()), updatedGroups);
    }

    /**
     * Not call scoped when function metadata is absent or the lifecycle is disabled. A declared
     * lifetime is matched ignoring case, and the first matching entry decides.
     */
    private static boolean isCallScoped(CryptoFinding finding, String parameterName) {
        CryptoContextLifecycleMetadata lifecycle = finding.functionMetadata() == null
                ? CryptoContextLifecycleMetadata.NONE
                : finding.functionMetadata().grouping().contextLifecycle();
        if (!lifecycle.enabled()) {
            return false;
        }
        for (var entry : lifecycle.parameterLifetimes().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(parameterName)) {
                return "CALL".equals(entry.getValue());
            }
        }
        // parameters without a declared lifetime are treated as call scoped
        return true;
    }

    /**
     * Order-preserving union: primary keeps its order and any duplicates it holds, and only values
     * not yet present are appended.
     */
    private static List<RiskSignal> mergeRiskSignals(List<RiskSignal> primary, List<RiskSignal> additional) {
        List<RiskSignal> combined = new ArrayList<>(primary);
        for (RiskSignal value : additional) {
            if (!combined.contains(value)) {
                combined.add(value);
            }
        }
        return combined;
    }

    /**
     * Same union as mergeRiskSignals, for strings: "a","b" with "b","c" gives "a","b","c".
     */
    private static List<String> mergeUnique(List<String> primary, List<String> additional) {
        List<String> combined = new ArrayList<>(primary);
        for (String value : additional) {
            if (!combined.contains(value)) {
                combined.add(value);
            }
        }
        return combined;
    }

    /**
     * Returns the first key in iteration order that equals the expected one ignoring case, or null
     * when none does.
     */
    private static String findKeyIgnoreCase(Map<String, ParameterEvidence> evidence, String expectedKey) {
        for (String key : evidence.keySet()) {
            if (key.equalsIgnoreCase(expectedKey)) {
                return key;
            }
        }
        return null;
    }
}
