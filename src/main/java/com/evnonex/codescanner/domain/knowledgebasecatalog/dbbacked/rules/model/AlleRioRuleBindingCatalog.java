/*
 * Immutable lookup table of AlleRio rule bindings keyed by rule id. It is built once from a list,
 * which fails on the first repeated id, and then answers single lookups or exposes the whole
 * unmodifiable map.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable catalog of AlleRio rule bindings keyed by rule id. */
public final class AlleRioRuleBindingCatalog {
    private final Map<String, AlleRioRuleBinding> bindingsByRuleId;

    public AlleRioRuleBindingCatalog(List<AlleRioRuleBinding> bindings) {
        Map<String, AlleRioRuleBinding> values = new LinkedHashMap<>();
        for (AlleRioRuleBinding binding : Objects.requireNonNull(bindings)) {
            // Map.put returns the earlier binding when the id is already present, so a second
            // binding with the same rule id throws instead of silently replacing the first.
            if (values.put(binding.ruleId(), binding) != null) {
                throw new IllegalArgumentException("Duplicate AlleRio rule binding: " + binding.ruleId());
            }
        }
        // Map.copyOf makes the stored map unmodifiable; it does not keep the insertion order that
        // the LinkedHashMap had.
        this.bindingsByRuleId = Map.copyOf(values);
    }

    public AlleRioRuleBinding binding(String ruleId) {
        // A null or blank id returns null without a map lookup; an id that is simply absent also
        // returns null, so callers cannot tell the two cases apart.
        if (ruleId == null || ruleId.isBlank()) {
            return null;
        }
        return bindingsByRuleId.get(ruleId);
    }

    public Map<String, AlleRioRuleBinding> bindingsByRuleId() {
        return bindingsByRuleId;
    }
}
