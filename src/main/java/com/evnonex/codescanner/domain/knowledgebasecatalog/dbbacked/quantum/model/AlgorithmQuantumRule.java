/*
 * Immutable rule that assigns one QuantumRisk to an algorithm lookup key, together with a
 * priority, a rationale, a source text, an active flag and an ordered list of parameter
 * conditions. The constructor rejects a null reference for every object field and keeps its own
 * unmodifiable snapshot of the condition list, so later changes to the caller's list do not reach
 * the rule.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.quantum.model;

import com.evnonex.codescanner.domain.enums.QuantumRisk;

import java.util.List;
import java.util.Objects;

/**
 * 算法量子风险规则。
 */
public final class AlgorithmQuantumRule {
    private final String algorithmLookupKey;
    /**
     * The priority is stored as given, with no range check, so zero and negative values are
     * accepted; this class never compares priorities itself.
     */
    private final int priority;
    private final QuantumRisk selectedRisk;
    private final String rationale;
    private final String authoritativeSource;
    private final boolean active;
    private final List<AlgorithmQuantumRuleCondition> conditions;

    /** 创建算法量子风险规则。 */
    public AlgorithmQuantumRule(String algorithmLookupKey,
                                int priority,
                                QuantumRisk selectedRisk,
                                String rationale,
                                String authoritativeSource,
                                boolean active,
                                List<AlgorithmQuantumRuleCondition> conditions) {
        // requireNonNull throws NullPointerException without a message on null, but empty or blank
        // strings pass unchanged.
        this.algorithmLookupKey = Objects.requireNonNull(algorithmLookupKey);
        this.priority = priority;
        this.selectedRisk = Objects.requireNonNull(selectedRisk);
        this.rationale = Objects.requireNonNull(rationale);
        this.authoritativeSource = Objects.requireNonNull(authoritativeSource);
        this.active = active;
        // List.copyOf also throws NullPointerException if any condition element is null, and the
        // result is unmodifiable, so conditions() can return it directly.
        this.conditions = List.copyOf(Objects.requireNonNull(conditions));
    }

    /** 返回 algorithmLookupKey。 */
    public String algorithmLookupKey() {
        return algorithmLookupKey;
    }

    /** 返回 priority。 */
    public int priority() {
        return priority;
    }

    /** 返回 selectedRisk。 */
    public QuantumRisk selectedRisk() {
        return selectedRisk;
    }

    /** 返回 rationale。 */
    public String rationale() {
        return rationale;
    }

    /** 返回 authoritativeSource。 */
    public String authoritativeSource() {
        return authoritativeSource;
    }

    /** 返回 active。 */
    public boolean active() {
        return active;
    }

    /** 返回 conditions。 */
    public List<AlgorithmQuantumRuleCondition> conditions() {
        return conditions;
    }
}
