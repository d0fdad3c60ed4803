/*
 * Bundles what a scan assembly step needs into one immutable value: the raw AlleRio report, its
 * validation split, the canonical and assessed crypto findings, and the operation groups. Every
 * field is required and fixed at construction, so a holder can pass it on without checking its
 * parts again.
 */
package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioValidationResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RawAlleRioReport;

import java.util.List;
import java.util.Objects;

@SuppressWarnings({"ClassCanBeRecord", "RedundantSuppression"})
public final class ScanAssemblyInput {

    private final RawAlleRioReport rawReport;
    private final AlleRioValidationResult validation;
    private final List<CryptoFinding> canonicalFindings;
    private final List<CryptoFinding> assessedCryptoFunctions;
    private final List<CryptoOperationGroup> operationGroups;

    // Arguments are null-checked in order, so the first null one throws NullPointerException. The
    // three lists also reject null elements through List.copyOf and are stored unmodifiable, so
    // later changes to the caller's own lists do not reach this value.
    public ScanAssemblyInput(RawAlleRioReport rawReport,
                             AlleRioValidationResult validation,
                             List<CryptoFinding> canonicalFindings,
                             List<CryptoFinding> assessedCryptoFunctions,
                             List<CryptoOperationGroup> operationGroups) {
        this.rawReport = Objects.requireNonNull(rawReport);
        this.validation = Objects.requireNonNull(validation);
        this.canonicalFindings = List.copyOf(Objects.requireNonNull(canonicalFindings));
        this.assessedCryptoFunctions = List.copyOf(Objects.requireNonNull(assessedCryptoFunctions));
        this.operationGroups = List.copyOf(Objects.requireNonNull(operationGroups));
    }

    public RawAlleRioReport rawReport() {
        return rawReport;
    }

    public AlleRioValidationResult validation() {
        return validation;
    }

    public List<CryptoFinding> canonicalFindings() {
        return canonicalFindings;
    }

    public List<CryptoFinding> assessedCryptoFunctions() {
        return assessedCryptoFunctions;
    }

    public List<CryptoOperationGroup> operationGroups() {
        return operationGroups;
    }
}
