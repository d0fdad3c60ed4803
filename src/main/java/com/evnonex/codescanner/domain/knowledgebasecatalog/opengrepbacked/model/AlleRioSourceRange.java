/*
 * Immutable start and end position, each a line and a column, with two shared sentinel ranges and
 * tests for whether a range is usable and whether it encloses another. Positions are ordered by
 * line first and then by column. The constructor accepts any values; usability is only checked by
 * known().
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model;

import java.util.Objects;

/**
 * AlleRio finding 的源码范围事实。
 * */
public final class AlleRioSourceRange {
    /** AlleRio findings 未提供源码范围时使用的占位范围。 */
    public static final AlleRioSourceRange UNKNOWN = new AlleRioSourceRange(0, 0, 0, 0);
    /**
     * Negative coordinates make known() false, so this range never contains, and is never
     * contained by, any other.
     */
    public static final AlleRioSourceRange INVALID = new AlleRioSourceRange(-1, -1, -1, -1);

    private final int startLine;
    private final int startColumn;
    private final int endLine;
    private final int endColumn;

    public AlleRioSourceRange(int startLine, int startColumn, int endLine, int endColumn) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /**
     * All four coordinates must be positive and the start must come strictly before the end.
     * UNKNOWN fails on its zeros, and 3:5-3:5 fails because start equals end.
     */
    public boolean known() {
        return startLine > 0 && startColumn > 0 && endLine > 0 && endColumn > 0
                && compare(startLine, startColumn, endLine, endColumn) < 0;
    }

    public int endLine() {
        return endLine;
    }

    public int endColumn() {
        return endColumn;
    }

    @Override
    public String toString() {
        return startLine + ":" + startColumn + "-" + endLine + ":" + endColumn;
    }

    /**
     * Both ranges must be known, and the bounds are inclusive. For example, 1:1-10:1 contains
     * 2:4-3:9 and also contains itself, while 2:1-5:1 does not contain 1:9-3:1 because its start
     * is later.
     */
    public boolean contains(AlleRioSourceRange nested) {
        return known() && nested.known()
                && compare(startLine, startColumn, nested.startLine, nested.startColumn) <= 0
                && compare(endLine, endColumn, nested.endLine, nested.endColumn) >= 0;
    }

    /**
     * Compares two positions line first, then column, so 2:9 comes before 3:1.
     */
    private static int compare(int leftLine, int leftColumn, int rightLine, int rightColumn) {
        int line = Integer.compare(leftLine, rightLine);
        return line == 0 ? Integer.compare(leftColumn, rightColumn) : line;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AlleRioSourceRange that)) {
            return false;
        }
        return startLine == that.startLine
                && startColumn == that.startColumn
                && endLine == that.endLine
                && endColumn == that.endColumn;
    }

    @Override
    public int hashCode() {
        // Hashes the same four coordinates that equals compares.
        return Objects.hash(startLine, startColumn, endLine, endColumn);
    }
}
