package app.allerio;

import com.evnonex.codescanner.domain.model.scanning.ScanAssemblyInput;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.Objects;

/**
 * Assembles the scan result from the raw report, the validation outcome, the mapped findings and
 * the propagated crypto functions and groups.
 */
public final class ScanResultAssembler {

    /**
     * The counts come from the raw report (results and scanned files, the latter null when the
     * report had none) and from the validation outcome (accepted findings and the rejected ones).
     */
    public static ScanResult assemble(ScanAssemblyInput input) {
        Objects.requireNonNull(input, "input is required");
        return new ScanResult(
                input.canonicalFindings(),
                input.assessedCryptoFunctions(),
                input.operationGroups(),
                input.rawReport().rawResultCount(),
                input.validation().acceptedFindings().size(),
                input.validation().rejectedFindings(),
                input.rawReport().scannedFileCount()
        );
    }
}
