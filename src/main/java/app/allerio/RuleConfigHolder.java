package app.allerio;

import java.util.Objects;

/**
 * Holds one required, non-null FindingJsonReader.
 */
public final class RuleConfigHolder {
    public final FindingJsonReader ruleConfig;
    public RuleConfigHolder(FindingJsonReader ruleConfig) {
        this.ruleConfig = Objects.requireNonNull(ruleConfig);
    }

}
