package app.allerio;

import java.util.Objects;

/**
 * Holds one required, non-null AlleRioResultParser.
 */
public final class RuleConfigHolder {
    public final AlleRioResultParser ruleConfig;
    public RuleConfigHolder(AlleRioResultParser ruleConfig) {
        this.ruleConfig =(Objects.requireNonNull(ruleConfig));
    }

}
