/*
 * Holds a status, a summary and a list of requirement items for an assessment, and copies the item
 * list into an unmodifiable list.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;

/**
 * Discovery findings or manual-review requirements for an assessment.
 */
public final class AssessmentRequirements {
    public final String status;
    public final String summary;
    public final List<Item> items;

    public AssessmentRequirements(String status, String summary, List<Item> items) {
        this.status = status;
        this.summary = summary;
        // List.copyOf throws NullPointerException on a null list or a null item.
        this.items = List.copyOf(items);
    }

    /**
     * An item records the information needed, why it is needed, its effect and how to resolve it.
     * state is not a constructor argument: it is set to "OPEN" for every new item and, being
     * final, cannot change later.
     */
    public static final class Item {
        public final String id;
        public final String informationNeeded;
        public final String reason;
        public final String effect;
        public final String howToResolve;
        public final String state;

        public Item(
                String id,
                String informationNeeded,
                String reason,
                String effect,
                String howToResolve
        ) {
            this.id = id;
            this.informationNeeded = informationNeeded;
            this.reason = reason;
            this.effect = effect;
            this.howToResolve = howToResolve;
            this.state = "OPEN";
        }
    }
}
