/*
 * Gives other code one final reference to the reader, fixed at construction, with no other state
 * or behavior.
 */
package app.allerio;

import java.util.Objects;

/**
 * Holds one required, non-null FindingJsonReader.
 */
public final class RuleConfigHolder {
    public final FindingJsonReader findingReader;
    public RuleConfigHolder(FindingJsonReader findingReader) {
        this.findingReader = Objects.requireNonNull(findingReader);
    }

}
