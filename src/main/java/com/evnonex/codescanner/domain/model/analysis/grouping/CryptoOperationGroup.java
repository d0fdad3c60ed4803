/*
 * Groups the findings of one cryptographic operation in one file together with their line span,
 * the object involved, traced parameters, risk signals, and an attached group evidence and
 * assessment. Three constructors chain down to the fullest one, with the shorter forms supplying
 * defaults for what they leave out. The with-methods never mutate the receiver: each builds a new
 * group through copy, which reruns the full constructor and its checks. Collections are taken as
 * unmodifiable copies, so a group does not track later changes to the caller's lists, maps or
 * sets.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Findings of one operation grouped together with their traced parameters. */
public final class CryptoOperationGroup {
    /**
     * groupId, file, operation and cryptoConstruct are required non-null; the object fields below
     * may be null, since the constructor does not check them.
     */
    private final String groupId;
    private final String file;
    private final CryptoOperation operation;
    private final CryptoConstruct cryptoConstruct;
    private final String objectName;
    private final String objectScope;
    private final String objectType;
    private final int startLine;
    private final int endLine;
    /**
     * Unmodifiable copies of the caller's collections, so later edits to the arguments do not
     * reach the group.
     */
    private final List<CryptoFinding> findings;
    private final Map<String, String> tracedParameters;
    private final Set<RiskSignal> riskSignals;
    /**
     * Constructors that omit these fill in CryptoOperationGroupEvidence.EMPTY and
     * CryptoOperationGroupAssessment.EMPTY rather than null.
     */
    private final CryptoOperationGroupEvidence groupEvidence;
    private final CryptoOperationGroupAssessment groupAssessment;

    /**
     * The shortest form: it defaults cryptoConstruct to CryptoConstruct.NONE and then chains on,
     * so such a group also ends up with EMPTY evidence and assessment. The annotation lists the
     * argument names in order for bean-aware tooling.
     */
    @ConstructorProperties({"groupId", "file", "operation", "objectName", "objectScope", "objectType", "startLine",
            "endLine", "findings", "tracedParameters", "riskSignals"})
    public CryptoOperationGroup(String groupId, String file, CryptoOperation operation, String objectName,
            String objectScope, String objectType, int startLine, int endLine, List<CryptoFinding> findings,
            Map<String, String> tracedParameters, Set<RiskSignal> riskSignals) {
        this(groupId, file, operation, CryptoConstruct.NONE, objectName, objectScope, objectType,
                startLine, endLine, findings, tracedParameters, riskSignals);
    }

    /**
     * Adds the construct but still defaults the evidence and assessment to their EMPTY values.
     */
    @ConstructorProperties({"groupId", "file", "operation", "cryptoConstruct", "objectName", "objectScope",
            "objectType", "startLine", "endLine", "findings", "tracedParameters", "riskSignals"})
    public CryptoOperationGroup(String groupId, String file, CryptoOperation operation, CryptoConstruct cryptoConstruct,
            String objectName, String objectScope, String objectType, int startLine, int endLine,
            List<CryptoFinding> findings, Map<String, String> tracedParameters, Set<RiskSignal> riskSignals) {
        this(groupId, file, operation, cryptoConstruct, objectName, objectScope, objectType, startLine, endLine,
                findings, tracedParameters, riskSignals, CryptoOperationGroupEvidence.EMPTY,
                CryptoOperationGroupAssessment.EMPTY);
    }

    /**
     * The only constructor that assigns fields, so every validation and copy below applies to all
     * three entry points and to copy().
     */
    @ConstructorProperties({"groupId", "file", "operation", "cryptoConstruct", "objectName", "objectScope",
            "objectType", "startLine", "endLine", "findings", "tracedParameters", "riskSignals", "groupEvidence",
            "groupAssessment"})
    public CryptoOperationGroup(String groupId, String file, CryptoOperation operation, CryptoConstruct cryptoConstruct,
            String objectName, String objectScope, String objectType, int startLine, int endLine,
            List<CryptoFinding> findings, Map<String, String> tracedParameters, Set<RiskSignal> riskSignals,
            CryptoOperationGroupEvidence groupEvidence, CryptoOperationGroupAssessment groupAssessment) {
        this.groupId = Objects.requireNonNull(groupId, "groupId is required");
        this.file = Objects.requireNonNull(file, "file is required");
        this.operation = Objects.requireNonNull(operation, "operation is required");
        this.cryptoConstruct = Objects.requireNonNull(cryptoConstruct, "cryptoConstruct is required");
        // Unlike the four fields above, these three are stored without a null check.
        this.objectName = objectName;
        this.objectScope = objectScope;
        this.objectType = objectType;
        this.startLine = startLine;
        this.endLine = endLine;
        // List.copyOf, Map.copyOf and Set.copyOf throw NullPointerException on a null element, key
        // or value, and Set.copyOf drops duplicates, so two equal signals become one.
        this.findings = List.copyOf(Objects.requireNonNull(findings, "findings are required"));
        this.tracedParameters = Map.copyOf(Objects.requireNonNull(tracedParameters, "tracedParameters are required"));
        this.riskSignals = Set.copyOf(Objects.requireNonNull(riskSignals, "riskSignals are required"));
        this.groupEvidence = Objects.requireNonNull(groupEvidence, "groupEvidence is required");
        this.groupAssessment = Objects.requireNonNull(groupAssessment, "groupAssessment is required");
    }

    /** Returns a copy with the given evidence and traced parameters. */
    public CryptoOperationGroup withGroupEvidence(CryptoOperationGroupEvidence groupEvidence,
            Map<String, String> tracedParameters) {
        // Evidence and traced parameters are replaced together; findings, risk signals and the
        // assessment carry over unchanged.
        return copy(findings, tracedParameters, riskSignals, groupEvidence, groupAssessment);
    }

    /** Returns a copy with the given assessment. */
    public CryptoOperationGroup withGroupAssessment(CryptoOperationGroupAssessment groupAssessment) {
        // Only the assessment changes; the parameter shadows the field, so the new value is what
        // reaches copy().
        return copy(findings, tracedParameters, riskSignals, groupEvidence, groupAssessment);
    }

    /** Returns a copy with the given findings. */
    public CryptoOperationGroup withFindings(List<CryptoFinding> findings) {
        // Only the findings change; the new list is copied again in the constructor.
        return copy(findings, tracedParameters, riskSignals, groupEvidence, groupAssessment);
    }

    /**
     * Keeps the identity fields and line span and swaps only the five content values; because it
     * goes through the full constructor, the same null checks and copies apply.
     */
    private CryptoOperationGroup copy(List<CryptoFinding> findings, Map<String, String> tracedParameters,
            Set<RiskSignal> riskSignals, CryptoOperationGroupEvidence groupEvidence,
            CryptoOperationGroupAssessment groupAssessment) {
        return new CryptoOperationGroup(groupId, file, operation, cryptoConstruct, objectName, objectScope,
                objectType, startLine, endLine, findings, tracedParameters, riskSignals, groupEvidence, groupAssessment);
    }

    /**
     * Each property is exposed twice, as a record-style name and as a getX getter, both returning
     * the same stored value.
     */
    public String groupId() { return groupId; }
    public String getGroupId() { return groupId; }
    public String file() { return file; }
    public String getFile() { return file; }
    public CryptoOperation operation() { return operation; }
    public CryptoOperation getOperation() { return operation; }
    public CryptoConstruct cryptoConstruct() { return cryptoConstruct; }
    public CryptoConstruct getCryptoConstruct() { return cryptoConstruct; }
    public String objectName() { return objectName; }
    public String getObjectName() { return objectName; }
    public String objectScope() { return objectScope; }
    public String getObjectScope() { return objectScope; }
    public String objectType() { return objectType; }
    public String getObjectType() { return objectType; }
    public int startLine() { return startLine; }
    public int getStartLine() { return startLine; }
    public int endLine() { return endLine; }
    public int getEndLine() { return endLine; }
    public List<CryptoFinding> findings() { return findings; }
    public List<CryptoFinding> getFindings() { return findings; }
    public Map<String, String> tracedParameters() { return tracedParameters; }
    public Map<String, String> getTracedParameters() { return tracedParameters; }
    public Set<RiskSignal> riskSignals() { return riskSignals; }
    public Set<RiskSignal> getRiskSignals() { return riskSignals; }
    public CryptoOperationGroupEvidence groupEvidence() { return groupEvidence; }
    public CryptoOperationGroupEvidence getGroupEvidence() { return groupEvidence; }
    public CryptoOperationGroupAssessment groupAssessment() { return groupAssessment; }
    public CryptoOperationGroupAssessment getGroupAssessment() { return groupAssessment; }

    @Override
    public boolean equals(Object o) {
        // Compares all fourteen fields, including findings, evidence and assessment, so two groups
        // with the same groupId but different findings are unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CryptoOperationGroup that = (CryptoOperationGroup) o;
        return startLine == that.startLine && endLine == that.endLine && Objects.equals(groupId, that.groupId) && Objects.equals(file, that.file) && operation == that.operation && cryptoConstruct == that.cryptoConstruct && Objects.equals(objectName, that.objectName) && Objects.equals(objectScope, that.objectScope) && Objects.equals(objectType, that.objectType) && Objects.equals(findings, that.findings) && Objects.equals(tracedParameters, that.tracedParameters) && Objects.equals(riskSignals, that.riskSignals) && Objects.equals(groupEvidence, that.groupEvidence) && Objects.equals(groupAssessment, that.groupAssessment);
    }

    /**
     * Hashes the same fourteen fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() { return Objects.hash(groupId, file, operation, cryptoConstruct, objectName, objectScope, objectType, startLine, endLine, findings, tracedParameters, riskSignals, groupEvidence, groupAssessment); }

    /**
     * Prints every field, including the full findings list, so the output grows with the number of
     * findings.
     */
    @Override
    public String toString() { return "CryptoOperationGroup[groupId=" + groupId + ", file=" + file + ", operation=" + operation + ", cryptoConstruct=" + cryptoConstruct + ", objectName=" + objectName + ", objectScope=" + objectScope + ", objectType=" + objectType + ", startLine=" + startLine + ", endLine=" + endLine + ", findings=" + findings + ", tracedParameters=" + tracedParameters + ", riskSignals=" + riskSignals + ", groupEvidence=" + groupEvidence + ", groupAssessment=" + groupAssessment + "]"; }
}
