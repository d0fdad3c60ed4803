/*
 * Holds one required CryptoOperationGrouper in a public final field; null is rejected on
 * construction.
 */
package app.allerio;

import java.util.Objects;

public final class CryptoOperationGroupSourceHolder {

    public final CryptoOperationGrouper source;

    public CryptoOperationGroupSourceHolder(CryptoOperationGrouper source) {
        this.source = Objects.requireNonNull(source);
    }

}
