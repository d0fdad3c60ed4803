/*
 * Lists the five outcomes of the source-backed FIPS review; each constant pairs a full label used
 * in reports with a shorter label for the UI, and FipsSourceAssessment's label and displayLabel
 * simply forward to these.
 */
package com.evnonex.codescanner.domain.model.analysis.fips;

/**
 * Assessment status from the source-backed review.
 */
public enum FipsSourceAssessmentStatus {

    SOURCE_LEVEL_VIOLATION("Potential FIPS issue found in source", "Potential FIPS issue"),
    SOURCE_EVIDENCE_GAP("More source evidence needed for FIPS review", "Needs more evidence"),
    NO_SOURCE_LEVEL_VIOLATION_DETECTED("No FIPS issue found in reviewed source evidence", "No source issue found"),
    NOT_APPLICABLE("FIPS source review not applicable", "Not applicable"),
    NOT_ASSESSED("FIPS source review not completed", "Not assessed");

    private final String label;
    private final String displayLabel;

    /**
     * Both strings are fixed per constant, so editing one changes every report or screen that
     * shows it.
     */
    FipsSourceAssessmentStatus(String label, String displayLabel) {
        this.label = label;
        this.displayLabel = displayLabel;
    }

    /** Returns the stable report status label. */
    public String label() {
        return label;
    }

    /** Returns the UI status label. */
    public String displayLabel() {
        return displayLabel;
    }
}
