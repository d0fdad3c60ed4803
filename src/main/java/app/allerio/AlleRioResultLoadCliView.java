/*
 * Records the counts produced by loading a results file, together with that file's path, as an
 * immutable value. The constructor checks the path for null, then checks each count in parameter
 * order for being negative, and throws on the first failure. equals, hashCode and toString cover
 * all six fields.
 */
package app.allerio;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.Objects;

public final class AlleRioResultLoadCliView {
    public final Path resultsPath;
    public final int rawResultCount;
    public final int acceptedFindingCount;
    public final int cryptoFunctionCount;
    public final int rejectedFindingCount;
    public final int groupCount;

    @ConstructorProperties({"resultsPath", "rawResultCount", "acceptedFindingCount", "cryptoFunctionCount", "rejectedFindingCount", "groupCount"})
    public AlleRioResultLoadCliView(
            Path resultsPath,
            int rawResultCount,
            int acceptedFindingCount,
            int cryptoFunctionCount,
            int rejectedFindingCount,
            int groupCount
    ) {
        // The null check runs before the count checks, so new AlleRioResultLoadCliView(null, -1,
        // 0, 0, 0, 0) throws NullPointerException, not IllegalArgumentException.
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        // Zero is allowed for every count. Each count is checked on its own and no sum is
        // enforced, so raw 5 with accepted 3 and rejected 1 is accepted even though 3 + 1 is not
        // 5.
        if (rawResultCount < 0) {
            throw new IllegalArgumentException("rawResultCount must not be negative");
        }
        if (acceptedFindingCount < 0) {
            throw new IllegalArgumentException("acceptedFindingCount must not be negative");
        }
        if (cryptoFunctionCount < 0) {
            throw new IllegalArgumentException("cryptoFunctionCount must not be negative");
        }
        if (rejectedFindingCount < 0) {
            throw new IllegalArgumentException("rejectedFindingCount must not be negative");
        }
        // When several counts are negative, only the first in parameter order is reported:
        // groupCount -1 together with rawResultCount -1 yields the rawResultCount message.
        if (groupCount < 0) {
            throw new IllegalArgumentException("groupCount must not be negative");
        }
        this.resultsPath = resultsPath;
        this.rawResultCount = rawResultCount;
        this.acceptedFindingCount = acceptedFindingCount;
        this.cryptoFunctionCount = cryptoFunctionCount;
        this.rejectedFindingCount = rejectedFindingCount;
        this.groupCount = groupCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlleRioResultLoadCliView other = (AlleRioResultLoadCliView) o;
        return Objects.equals(resultsPath, other.resultsPath)
                && Objects.equals(rawResultCount, other.rawResultCount)
                && Objects.equals(acceptedFindingCount, other.acceptedFindingCount)
                && Objects.equals(cryptoFunctionCount, other.cryptoFunctionCount)
                && Objects.equals(rejectedFindingCount, other.rejectedFindingCount)
                && Objects.equals(groupCount, other.groupCount);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(resultsPath, rawResultCount, acceptedFindingCount, cryptoFunctionCount, rejectedFindingCount, groupCount);
    }

    @Override
    public final String toString() {
        return "AlleRioResultLoadCliView[" +
                "resultsPath=" + resultsPath + ", " +
                "rawResultCount=" + rawResultCount + ", " +
                "acceptedFindingCount=" + acceptedFindingCount + ", " +
                "cryptoFunctionCount=" + cryptoFunctionCount + ", " +
                "rejectedFindingCount=" + rejectedFindingCount + ", " +
                "groupCount=" + groupCount +
                ']';
    }
}
