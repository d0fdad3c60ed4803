package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;

/**
 * Maps FIPS operations to FIPS purposes.
 */
public final class FipsPurposeMapper {

    /**
     * The FIPS purpose of {@code operation}; {@code null} and unmapped operations give {@code FipsPurpose.UNKNOWN}.
     */
    public static FipsPurpose purposeOf(FipsOperation operation) {
        // Null is handled before the switch, since switching on a null enum throws
        // NullPointerException.
        if (operation == null) {
            return FipsPurpose.UNKNOWN;
        }
        return switch (operation) {
            case ENCRYPT, DECRYPT -> FipsPurpose.DATA_PROTECTION;
            case KEY_GENERATE     -> FipsPurpose.SECURITY_FUNCTION;
            case SIGN             -> FipsPurpose.DIGITAL_SIGNATURE_GENERATION;
            case VERIFY           -> FipsPurpose.DIGITAL_SIGNATURE_VERIFICATION;
            // Any operation not listed, including future enum constants, maps to UNKNOWN.
            default               -> FipsPurpose.UNKNOWN;
        };
    }
}
