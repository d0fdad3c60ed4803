package com.evnonex.codescanner.domain.model.analysis.review;

/**
 * Relative priority of an operation group. The rank is ordinal.
 */
public final class MigrationPriority {
    public final String groupId;
    public final String reason;
    public final int rank;

    /**
     * The argument order (groupId, rank, reason) differs from the field order.
     */
    public MigrationPriority(String groupId, int rank, String reason) {
        this.groupId = groupId;
        this.rank = rank;
        this.reason = reason;
    }
}
