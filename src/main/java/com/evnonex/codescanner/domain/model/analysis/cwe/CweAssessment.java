/*
 * Holds one immutable CWE verdict: the CWE id, its state, whether it is primary, severity,
 * confidence, evidence level, a basis text, missing facts, linked finding ids, a group id, and the
 * language and library it applies to. Every field must be non-null, and both lists are kept as
 * unmodifiable copies. The affected factory builds a primary AFFECTED entry with no findings and
 * no group. Callers then attach those through withFindingIds and withGroupId, each of which
 * returns a new instance and leaves the receiver unchanged.
 */
package com.evnonex.codescanner.domain.model.analysis.cwe;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CweAssessmentState;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;

import java.util.List;
import java.util.Objects;

public final class CweAssessment {
    private final String cweId;
    private final CweAssessmentState state;
    private final boolean primary;
    private final String severity;
    private final ConfidenceScore confidence;
    private final CweEvidenceLevel evidenceLevel;
    private final String basis;
    private final List<String> missingFacts;
    private final List<String> findingIds;
    private final String groupId;
    private final String language;
    private final String library;

    /**
     * Rejects null for every reference argument with a message naming it, so a missing field fails
     * here rather than at a later read. List.copyOf also throws on null elements and yields lists
     * that later edits to the caller's lists cannot reach. Duplicate ids are kept as given.
     */
    public CweAssessment(
            String cweId,
            CweAssessmentState state,
            boolean primary,
            String severity,
            ConfidenceScore confidence,
            CweEvidenceLevel evidenceLevel,
            String basis,
            List<String> missingFacts,
            List<String> findingIds,
            String groupId,
            String language,
            String library
    ) {
        this.cweId = Objects.requireNonNull(cweId, "cweId is required");
        this.state = Objects.requireNonNull(state, "state is required");
        this.primary = primary;
        this.severity = Objects.requireNonNull(severity, "severity is required");
        this.confidence = Objects.requireNonNull(confidence, "confidence is required");
        this.evidenceLevel = Objects.requireNonNull(evidenceLevel, "evidenceLevel is required");
        this.basis = Objects.requireNonNull(basis, "basis is required");
        this.missingFacts = List.copyOf(Objects.requireNonNull(missingFacts, "missingFacts are required"));
        this.findingIds = List.copyOf(Objects.requireNonNull(findingIds, "findingIds are required"));
        this.groupId = Objects.requireNonNull(groupId, "groupId is required");
        this.language = Objects.requireNonNull(language, "language is required");
        this.library = Objects.requireNonNull(library, "library is required");
    }

    /**
     * Builds a confirmed CWE entry with state AFFECTED, primary true, no missing facts, no finding
     * ids and an empty, non-null group id. A caller that never calls withFindingIds or withGroupId
     * keeps an assessment linked to no finding.
     */
    public static CweAssessment affected(
            String cweId,
            String severity,
            ConfidenceScore confidence,
            CweEvidenceLevel evidenceLevel,
            String basis,
            String language,
            String library
    ) {
        return new CweAssessment(
                cweId,
                CweAssessmentState.AFFECTED,
                true,
                severity,
                confidence,
                evidenceLevel,
                basis,
                List.of(),
                List.of(),
                "",
                language,
                library
        );
    }

    /**
     * Returns a copy with only the finding ids replaced. The new list goes through the
     * constructor, so it must be non-null with no null elements, and it is copied.
     */
    public CweAssessment withFindingIds(List<String> newFindingIds) {
        return new CweAssessment(
                cweId,
                state,
                primary,
                severity,
                confidence,
                evidenceLevel,
                basis,
                missingFacts,
                newFindingIds,
                groupId,
                language,
                library
        );
    }

    /**
     * Returns a copy with only the group id replaced, and null is rejected. Calling the two
     * with-methods in either order gives equal results.
     */
    public CweAssessment withGroupId(String newGroupId) {
        return new CweAssessment(
                cweId,
                state,
                primary,
                severity,
                confidence,
                evidenceLevel,
                basis,
                missingFacts,
                findingIds,
                newGroupId,
                language,
                library
        );
    }

    public String cweId() {
        return cweId;
    }

    public CweAssessmentState state() {
        return state;
    }

    public boolean primary() {
        return primary;
    }

    public String severity() {
        return severity;
    }

    public ConfidenceScore confidence() {
        return confidence;
    }

    public CweEvidenceLevel evidenceLevel() {
        return evidenceLevel;
    }

    public String basis() {
        return basis;
    }

    public List<String> missingFacts() {
        return missingFacts;
    }

    public List<String> findingIds() {
        return findingIds;
    }

    public String groupId() {
        return groupId;
    }

    public String language() {
        return language;
    }

    public String library() {
        return library;
    }
}
