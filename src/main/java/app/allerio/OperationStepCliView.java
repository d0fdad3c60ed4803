/*
 * Describes one numbered step: the rule id that matched, its line and operation, a parameter map,
 * risk signals, a cwes list and three classifying strings. The constructor requires every
 * reference field, copies the map and two lists into unmodifiable ones, and leaves the two ints
 * unchecked. equals, hashCode and toString cover all ten fields.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class OperationStepCliView {
    /**
     * stepNumber and line are not range-checked, so zero and negative values are stored as given.
     * Nothing ties stepNumber to the step's position in any list.
     */
    public final int stepNumber;
    public final int line;
    public final String ruleId;
    public final String operation;
    public final Map<String, String> parameters;
    public final List<String> riskSignals;
    public final List<String> cwes;
    /**
     * quantumRisk, confidence and provider are free strings: only null is rejected, and no set of
     * allowed values is checked.
     */
    public final String quantumRisk;
    public final String confidence;
    public final String provider;

    @ConstructorProperties({"stepNumber", "line", "ruleId", "operation", "parameters", "riskSignals", "cwes", "quantumRisk", "confidence", "provider"})
    public OperationStepCliView(
            int stepNumber,
            int line,
            String ruleId,
            String operation,
            Map<String, String> parameters,
            List<String> riskSignals,
            List<String> cwes,
            String quantumRisk,
            String confidence,
            String provider
    ) {
        // The null checks run before the copies, so a null field fails with a message naming it.
        // The copies then reject null entries inside parameters, riskSignals or cwes.
        Objects.requireNonNull(ruleId, "ruleId is required");
        Objects.requireNonNull(operation, "operation is required");
        Objects.requireNonNull(parameters, "parameters are required");
        Objects.requireNonNull(riskSignals, "riskSignals are required");
        Objects.requireNonNull(cwes, "cwes are required");
        Objects.requireNonNull(quantumRisk, "quantumRisk is required");
        Objects.requireNonNull(confidence, "confidence is required");
        Objects.requireNonNull(provider, "provider is required");
        // This gives an unmodifiable map with unspecified iteration order. equals compares by
        // content, so the same parameters built in any order give equal steps.
        var parametersCopy = Map.copyOf(parameters);
        var riskSignalsCopy = List.copyOf(riskSignals);
        // cwes keeps order and duplicates, and order counts in equals: [a, b] and [b, a] differ.
        var cwesCopy = List.copyOf(cwes);
        this.stepNumber = stepNumber;
        this.line = line;
        this.ruleId = ruleId;
        this.operation = operation;
        this.parameters = parametersCopy;
        this.riskSignals = riskSignalsCopy;
        this.cwes = cwesCopy;
        this.quantumRisk = quantumRisk;
        this.confidence = confidence;
        this.provider = provider;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OperationStepCliView other = (OperationStepCliView) o;
        return Objects.equals(stepNumber, other.stepNumber)
                && Objects.equals(line, other.line)
                && Objects.equals(ruleId, other.ruleId)
                && Objects.equals(operation, other.operation)
                && Objects.equals(parameters, other.parameters)
                && Objects.equals(riskSignals, other.riskSignals)
                && Objects.equals(cwes, other.cwes)
                && Objects.equals(quantumRisk, other.quantumRisk)
                && Objects.equals(confidence, other.confidence)
                && Objects.equals(provider, other.provider);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(stepNumber, line, ruleId, operation, parameters, riskSignals, cwes, quantumRisk, confidence, provider);
    }

    @Override
    public final String toString() {
        return "OperationStepCliView[" +
                "stepNumber=" + stepNumber + ", " +
                "line=" + line + ", " +
                "ruleId=" + ruleId + ", " +
                "operation=" + operation + ", " +
                "parameters=" + parameters + ", " +
                "riskSignals=" + riskSignals + ", " +
                "cwes=" + cwes + ", " +
                "quantumRisk=" + quantumRisk + ", " +
                "confidence=" + confidence + ", " +
                "provider=" + provider +
                ']';
    }
}
