/*
 * Presentation object for one assessment, with public final fields instead of getters. The
 * constructor takes the result as a separate code and text and folds them into a two-entry map. It
 * copies each list and the display map into unmodifiable collections. The two
 * AssessmentRequirements references and the strings are stored as given.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;
import java.util.Map;

/**
 * Final reporter-owned presentation of one assessment.
 *
 * <p>The public {@code result} map uses {@code code} and {@code text}.</p>
 */
public final class AssessmentDimension {
    public final String id;
    public final String label;
    public final String kind;
    public final String scope;
    public final Map<String, String> result;
    public final String rationale;
    public final List<Map<String, String>> evidence;
    public final AssessmentRequirements discoveryFollowUps;
    public final AssessmentRequirements reviewRequirements;
    public final List<String> remediation;
    public final String remediationSummary;
    public final List<Map<String, String>> signals;
    public final Map<String, String> display;
    public final int summaryCount;

    public AssessmentDimension(
            String id,
            String label,
            String kind,
            String scope,
            String resultCode,
            String resultText,
            String rationale,
            List<Map<String, String>> evidence,
            AssessmentRequirements discoveryFollowUps,
            AssessmentRequirements reviewRequirements,
            List<String> remediation,
            String remediationSummary,
            List<Map<String, String>> signals,
            Map<String, String> display,
            int summaryCount
    ) {
        this.id = id;
        this.label = label;
        this.kind = kind;
        this.scope = scope;
        // Map.of throws NullPointerException if resultCode or resultText is null, so both are
        // required in effect. For example, ("X", "Y") gives a map with code=X and text=Y; its
        // iteration order is not defined.
        this.result = Map.of("code", resultCode, "text", resultText);
        this.rationale = rationale;
        // List.copyOf and Map.copyOf reject a null collection and null elements, keys or values.
        // The copies are shallow: the inner maps of evidence and signals are kept as passed in,
        // and only the outer lists are copied.
        this.evidence = List.copyOf(evidence);
        this.discoveryFollowUps = discoveryFollowUps;
        this.reviewRequirements = reviewRequirements;
        this.remediation = List.copyOf(remediation);
        this.remediationSummary = remediationSummary;
        this.signals = List.copyOf(signals);
        this.display = Map.copyOf(display);
        this.summaryCount = summaryCount;
    }
}
