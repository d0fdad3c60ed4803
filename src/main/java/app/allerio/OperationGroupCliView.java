/*
 * Describes an operation group as an immutable value for CLI output: its file, line span, traced
 * parameters, risk signals and ordered steps. The constructor requires the identifying strings and
 * the three collections, leaves the three object fields optional, and copies the map and lists
 * into unmodifiable ones. equals compares all twelve fields, including each step through
 * OperationStepCliView.equals.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class OperationGroupCliView {
    public final String groupId;
    public final String file;
    public final String operation;
    /**
     * objectName, objectScope and objectType have no null check and may be null.
     */
    public final String objectName;
    public final String objectScope;
    public final String objectType;
    /**
     * startLine and endLine are stored without range checks, and nothing requires startLine to be
     * at most endLine.
     */
    public final int startLine;
    public final int endLine;
    /**
     * multiStep is taken as given and not derived from steps, so a group with multiStep true and
     * one step can be built.
     */
    public final boolean multiStep;
    public final Map<String, String> tracedParameters;
    public final List<String> riskSignals;
    public final List<OperationStepCliView> steps;

    @ConstructorProperties({"groupId", "file", "operation", "objectName", "objectScope", "objectType", "startLine", "endLine", "multiStep", "tracedParameters", "riskSignals", "steps"})
    public OperationGroupCliView(
            String groupId,
            String file,
            String operation,
            String objectName,
            String objectScope,
            String objectType,
            int startLine,
            int endLine,
            boolean multiStep,
            Map<String, String> tracedParameters,
            List<String> riskSignals,
            List<OperationStepCliView> steps
    ) {
        Objects.requireNonNull(groupId, "groupId is required");
        Objects.requireNonNull(file, "file is required");
        Objects.requireNonNull(operation, "operation is required");
        Objects.requireNonNull(tracedParameters, "tracedParameters are required");
        Objects.requireNonNull(riskSignals, "riskSignals are required");
        Objects.requireNonNull(steps, "steps are required");
        // Map.copyOf rejects null keys and values and gives an unmodifiable map whose iteration
        // order is unspecified. toString may therefore list traced parameters in varying order,
        // while equals stays content-based.
        var tracedParametersCopy = Map.copyOf(tracedParameters);
        var riskSignalsCopy = List.copyOf(riskSignals);
        // This is a shallow copy of the step list: order and duplicates are kept, and the steps
        // are themselves immutable views.
        var stepsCopy = List.copyOf(steps);
        this.groupId = groupId;
        this.file = file;
        this.operation = operation;
        this.objectName = objectName;
        this.objectScope = objectScope;
        this.objectType = objectType;
        this.startLine = startLine;
        this.endLine = endLine;
        this.multiStep = multiStep;
        this.tracedParameters = tracedParametersCopy;
        this.riskSignals = riskSignalsCopy;
        this.steps = stepsCopy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OperationGroupCliView other = (OperationGroupCliView) o;
        // riskSignals and steps compare in order, while tracedParameters compares by content only.
        return Objects.equals(groupId, other.groupId)
                && Objects.equals(file, other.file)
                && Objects.equals(operation, other.operation)
                && Objects.equals(objectName, other.objectName)
                && Objects.equals(objectScope, other.objectScope)
                && Objects.equals(objectType, other.objectType)
                && Objects.equals(startLine, other.startLine)
                && Objects.equals(endLine, other.endLine)
                && Objects.equals(multiStep, other.multiStep)
                && Objects.equals(tracedParameters, other.tracedParameters)
                && Objects.equals(riskSignals, other.riskSignals)
                && Objects.equals(steps, other.steps);
    }

    @Override
    public final int hashCode() {
        // A map's hash does not depend on order, so two groups with the same traced parameters
        // hash alike however each map was built.
        return Objects.hash(groupId, file, operation, objectName, objectScope, objectType, startLine, endLine, multiStep, tracedParameters, riskSignals, steps);
    }

    @Override
    public final String toString() {
        return "OperationGroupCliView[" +
                "groupId=" + groupId + ", " +
                "file=" + file + ", " +
                "operation=" + operation + ", " +
                "objectName=" + objectName + ", " +
                "objectScope=" + objectScope + ", " +
                "objectType=" + objectType + ", " +
                "startLine=" + startLine + ", " +
                "endLine=" + endLine + ", " +
                "multiStep=" + multiStep + ", " +
                "tracedParameters=" + tracedParameters + ", " +
                "riskSignals=" + riskSignals + ", " +
                "steps=" + steps +
                ']';
    }
}
