/*
 * Immutable holder that links one finding to the evidence it supplies for a named parameter, plus
 * a comparison value. All four parts are required and non-null. Only the comparison value can be
 * swapped, through a copying method.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.Objects;

public final class GroupParameterContribution {

    private final CryptoFinding finding;
    private final String parameterName;
    private final ParameterEvidence evidence;
    /**
     * Kept separate from the evidence so it can be replaced without touching the evidence or the
     * finding.
     */
    private final String comparisonValue;

    public GroupParameterContribution(
            CryptoFinding finding,
            String parameterName,
            ParameterEvidence evidence,
            String comparisonValue
    ) {
        // Each argument is null-checked without a message, so a missing part gives a bare
        // NullPointerException.
        this.finding = Objects.requireNonNull(finding);
        this.parameterName = Objects.requireNonNull(parameterName);
        this.evidence = Objects.requireNonNull(evidence);
        this.comparisonValue = Objects.requireNonNull(comparisonValue);
    }

    public CryptoFinding finding() {
        return finding;
    }

    public String parameterName() {
        return parameterName;
    }

    public ParameterEvidence evidence() {
        return evidence;
    }

    public String comparisonValue() {
        return comparisonValue;
    }

    /**
     * Returns a new instance that shares the same finding and evidence references. A null argument
     * fails the constructor's check.
     */
    public GroupParameterContribution withComparisonValue(String updatedComparisonValue) {
        return new GroupParameterContribution(
                finding,
                parameterName,
                evidence,
                updatedComparisonValue
        );
    }
}
