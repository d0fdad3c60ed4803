/*
 * Wraps one required CryptoFunctionCandidateBuildService in a public final field, failing fast
 * with a named message when it is null.
 */
package app.allerio;

import java.util.Objects;

public final class CryptoFunctionCandidateBuildServiceHolder {

    public final CryptoFunctionCandidateBuildService service;

    public CryptoFunctionCandidateBuildServiceHolder(
            CryptoFunctionCandidateBuildService cryptoFunctionCandidateBuildService
    ) {
        this.service = Objects.requireNonNull(
                cryptoFunctionCandidateBuildService,
                "cryptoFunctionCandidateBuildService is required"
        );
    }

}
