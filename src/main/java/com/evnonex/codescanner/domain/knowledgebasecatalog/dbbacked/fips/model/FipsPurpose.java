package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

/**
 * The security purpose a cryptographic action serves, as FIPS violation rules distinguish it.
 */
public enum FipsPurpose {
    DATA_PROTECTION,
    SECURITY_FUNCTION,
    DIGITAL_SIGNATURE_GENERATION,
    DIGITAL_SIGNATURE_VERIFICATION,
    UNKNOWN
}
