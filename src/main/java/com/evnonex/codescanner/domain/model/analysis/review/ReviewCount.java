/*
 * Pairs a display label with a count; neither is checked, so label may be null and count negative.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

public final class ReviewCount {

    /**
     * Display label.
     */
    public final String label;

    public final int count;

    public ReviewCount(String label, int count) {
        this.label = label;
        this.count = count;
    }
}
