/*
 * Wraps one raw JSON report before parsing: the file it came from, the parsed JSON tree, how many
 * raw results it holds and, optionally, how many files were scanned. Construction rejects a null
 * path or document and any negative count. Instances built through the three-argument constructor
 * carry a null scannedFileCount.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import com.fasterxml.jackson.databind.JsonNode;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Parse öncesi ham AlleRio JSON çıktısını taşır.
 *
 * @param sourcePath ham raporun dosya konumu
 * @param document ham AlleRio JSON dokümanı
 * @param rawResultCount raporda bulunan ham eşleşme sayısı
 */
public final class RawAlleRioReport {
    private final Path sourcePath;
    private final JsonNode document;
    private final int rawResultCount;
    /**
     * Boxed so that null can mean the count was not supplied; when present it is zero or more.
     */
    private final Integer scannedFileCount;

    @ConstructorProperties({"sourcePath", "document", "rawResultCount"})
    public RawAlleRioReport(Path sourcePath, JsonNode document, int rawResultCount) {
        this(sourcePath, document, rawResultCount, null);
    }

    public RawAlleRioReport(Path sourcePath, JsonNode document, int rawResultCount, Integer scannedFileCount) {
        Objects.requireNonNull(sourcePath, "sourcePath is required");
        Objects.requireNonNull(document, "document is required");
        // Zero is allowed, for a report with no results. The count is not checked against the
        // document's contents.
        if (rawResultCount < 0) {
            throw new IllegalArgumentException("rawResultCount must not be negative");
        }
        this.sourcePath = sourcePath;
        this.document = document;
        this.rawResultCount = rawResultCount;
        // Only a present value is range-checked: for example, -1 throws IllegalArgumentException,
        // while null passes.
        if (scannedFileCount != null && scannedFileCount < 0) {
            throw new IllegalArgumentException("scannedFileCount must not be negative");
        }
        this.scannedFileCount = scannedFileCount;
    }

    public final Integer scannedFileCount() {
        return this.scannedFileCount;
    }

    public final Integer getScannedFileCount() {
        return this.scannedFileCount;
    }

    public final Path sourcePath() {
        return this.sourcePath;
    }

    public final Path getSourcePath() {
        return this.sourcePath;
    }

    public final JsonNode document() {
        return this.document;
    }

    public final JsonNode getDocument() {
        return this.document;
    }

    public final int rawResultCount() {
        return this.rawResultCount;
    }

    public final int getRawResultCount() {
        return this.rawResultCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RawAlleRioReport that = (RawAlleRioReport) o;
        // document compares through JsonNode.equals, so reports with the same path, equal JSON
        // trees and equal counts are equal. A null scannedFileCount is not equal to 0.
        return java.util.Objects.equals(this.sourcePath, that.sourcePath) &&
               java.util.Objects.equals(this.document, that.document) &&
               java.util.Objects.equals(this.rawResultCount, that.rawResultCount) &&
               java.util.Objects.equals(this.scannedFileCount, that.scannedFileCount);
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hash(sourcePath, document, rawResultCount, scannedFileCount);
    }

    @Override
    public final String toString() {
        // The whole JSON document is rendered into this text, so the output grows with the size of
        // the report.
        return "RawAlleRioReport[" +
               "sourcePath=" + sourcePath +
               ", document=" + document +
               ", rawResultCount=" + rawResultCount +
               ", scannedFileCount=" + scannedFileCount +
               "]";
    }
}
