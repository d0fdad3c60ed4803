package com.evnonex.codescanner.domain.model.licensing;

import java.beans.ConstructorProperties;

/**
 * Signed license envelope.
 *
 * @param format envelope format identifier
 * @param algorithm signature algorithm
 * @param keyId public key selector
 * @param payload encoded license payload
 * @param signature signature over the payload
 */
public record LicenseEnvelope(
        String format,
        String algorithm,
        String keyId,
        String payload,
        String signature
) {
    /**
     * Names the canonical constructor parameters so bean-style deserializers can bind fields by
     * name. The list must stay in component order.
     */
    @ConstructorProperties({"format", "algorithm", "keyId", "payload", "signature"})
    public LicenseEnvelope {
    }

    /**
     * The get-prefixed accessors mirror the record accessors for bean-style readers.
     */
    public String getFormat() {
        return format;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }
}
