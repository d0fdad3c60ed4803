package com.evnonex.codescanner.domain.model.analysis.review;

/**
 * One manual review question. No field is checked for null, and callers must supply every value.
 */
public final class ReviewQuestion {

    /**
     * Question identifier.
     */
    public final String id;

    /**
     * Short display category.
     */
    public final String category;

    /**
     * The question text shown to the reviewer.
     */
    public final String question;

    /**
     * Why this question is relevant to this specific operation group.
     */
    public final String reason;

    public ReviewQuestion(String id, String category, String question, String reason) {
        this.id = id;
        this.category = category;
        this.question = question;
        this.reason = reason;
    }
}
