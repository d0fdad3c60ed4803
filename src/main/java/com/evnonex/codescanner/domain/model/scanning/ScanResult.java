/*
 * Final outcome of a scan: the findings, crypto functions and operation groups, counts of raw
 * results and accepted parsed findings, the rejected findings, and an optional scanned file count.
 * The value is immutable. Each property can be read through both a record-style accessor and a
 * get-prefixed getter. The getTotal methods derive their counts from list sizes rather than
 * storing them.
 */
package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RejectedAlleRioFinding;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("checkstyle:HiddenField")
public final class ScanResult {

    private final List<CryptoFinding> findings;
    private final List<CryptoFinding> cryptoFunctions;
    private final List<CryptoOperationGroup> groups;
    private final int rawResultCount;
    /**
     * Boxed so that null can mean no scanned file count was supplied; the six-argument constructor
     * always leaves it null.
     */
    private final Integer scannedFileCount;
    private final int acceptedParsedFindingCount;
    private final List<RejectedAlleRioFinding> rejectedFindings;

    /**
     * The ConstructorProperties names let bean-aware tools map properties onto these six
     * parameters. scannedFileCount is not among them, so a value built this way has a null scanned
     * file count.
     */
    @ConstructorProperties({
            "findings",
            "cryptoFunctions",
            "groups",
            "rawResultCount",
            "acceptedParsedFindingCount",
            "rejectedFindings"
    })
    public ScanResult(List<CryptoFinding> findings,
                      List<CryptoFinding> cryptoFunctions,
                      List<CryptoOperationGroup> groups,
                      int rawResultCount,
                      int acceptedParsedFindingCount,
                      List<RejectedAlleRioFinding> rejectedFindings) {
        this(findings, cryptoFunctions, groups, rawResultCount, acceptedParsedFindingCount, rejectedFindings, null);
    }

    public ScanResult(List<CryptoFinding> findings,
                      List<CryptoFinding> cryptoFunctions,
                      List<CryptoOperationGroup> groups,
                      int rawResultCount,
                      int acceptedParsedFindingCount,
                      List<RejectedAlleRioFinding> rejectedFindings,
                      Integer scannedFileCount) {
        // The four lists are required and are checked before any copying. List.copyOf then rejects
        // null elements and stores unmodifiable lists. rawResultCount and
        // acceptedParsedFindingCount are taken as given, including negative values.
        Objects.requireNonNull(findings, "findings are required");
        Objects.requireNonNull(cryptoFunctions, "cryptoFunctions are required");
        Objects.requireNonNull(groups, "groups are required");
        Objects.requireNonNull(rejectedFindings, "rejectedFindings are required");
        List<CryptoFinding> copiedFindings = List.copyOf(findings);
        List<CryptoFinding> copiedCryptoFunctions = List.copyOf(cryptoFunctions);
        List<CryptoOperationGroup> copiedGroups = List.copyOf(groups);
        List<RejectedAlleRioFinding> copiedRejectedFindings = List.copyOf(rejectedFindings);
        this.findings = copiedFindings;
        this.cryptoFunctions = copiedCryptoFunctions;
        this.groups = copiedGroups;
        this.rawResultCount = rawResultCount;
        // Only a present, negative count is rejected. Null passes, and 0 is allowed, so a scan
        // over no files is valid; for example, -1 throws IllegalArgumentException.
        if (scannedFileCount != null && scannedFileCount < 0) {
            throw new IllegalArgumentException("scannedFileCount must not be negative");
        }
        this.scannedFileCount = scannedFileCount;
        this.acceptedParsedFindingCount = acceptedParsedFindingCount;
        this.rejectedFindings = copiedRejectedFindings;
    }

    /**
     * May return null when no count was supplied, so callers that unbox it must check first.
     */
    public Integer scannedFileCount() {
        return scannedFileCount;
    }

    public Integer getScannedFileCount() {
        return scannedFileCount;
    }

    /**
     * Counted from the stored list on each call; for example, three findings give 3, independent
     * of rawResultCount.
     */
    public int getTotalFindings() {
        return findings.size();
    }

    public int getTotalCryptoFunctions() {
        return cryptoFunctions.size();
    }

    public int getTotalGroups() {
        return groups.size();
    }

    public List<CryptoFinding> findings() {
        return findings;
    }

    public List<CryptoFinding> getFindings() {
        return findings;
    }

    public List<CryptoFinding> cryptoFunctions() {
        return cryptoFunctions;
    }

    public List<CryptoFinding> getCryptoFunctions() {
        return cryptoFunctions;
    }

    public List<CryptoOperationGroup> groups() {
        return groups;
    }

    public List<CryptoOperationGroup> getGroups() {
        return groups;
    }

    public int rawResultCount() {
        return rawResultCount;
    }

    public int getRawResultCount() {
        return rawResultCount;
    }

    public int acceptedParsedFindingCount() {
        return acceptedParsedFindingCount;
    }

    public int getAcceptedParsedFindingCount() {
        return acceptedParsedFindingCount;
    }

    public List<RejectedAlleRioFinding> rejectedFindings() {
        return rejectedFindings;
    }

    public List<RejectedAlleRioFinding> getRejectedFindings() {
        return rejectedFindings;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ScanResult that = (ScanResult) obj;
        // Two results are equal only when all seven properties match, including scannedFileCount,
        // so a result with a null count differs from one with 0.
        return Objects.equals(this.findings, that.findings) &&
                Objects.equals(this.cryptoFunctions, that.cryptoFunctions) &&
                Objects.equals(this.groups, that.groups) &&
                Objects.equals(this.rawResultCount, that.rawResultCount) &&
                Objects.equals(this.scannedFileCount, that.scannedFileCount) &&
                Objects.equals(this.acceptedParsedFindingCount, that.acceptedParsedFindingCount) &&
                Objects.equals(this.rejectedFindings, that.rejectedFindings);
    }

    @Override
    public int hashCode() {
        // Uses the same seven properties as equals, so equal results hash alike; the different
        // argument order does not affect this.
        return Objects.hash(findings, cryptoFunctions, groups, rawResultCount,
                acceptedParsedFindingCount, rejectedFindings, scannedFileCount);
    }

    @Override
    public String toString() {
        // Prints every property, including each list in full through its own toString.
        return "ScanResult[" +
                "findings=" + findings + ", " +
                "cryptoFunctions=" + cryptoFunctions + ", " +
                "groups=" + groups + ", " +
                "rawResultCount=" + rawResultCount + ", " +
                "scannedFileCount=" + scannedFileCount + ", " +
                "acceptedParsedFindingCount=" + acceptedParsedFindingCount + ", " +
                "rejectedFindings=" + rejectedFindings + ']';
    }

}
