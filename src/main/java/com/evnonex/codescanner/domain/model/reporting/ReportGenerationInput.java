/*
 * Gathers everything a report generator needs in one object: the scan result, statistics, review
 * analysis, paths, a session id, a timestamp, project details and skip folders. Construction also
 * drives the review analysis, passing it every crypto function and every group in the scan, and
 * then stores the readiness assessment it returns. Values are exposed through record-style
 * accessors, and most have a get-prefixed twin as well. Equality covers all eleven fields.
 */
package com.evnonex.codescanner.domain.model.reporting;

import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public final class ReportGenerationInput {
    private final CryptoReviewAnalysis reviewAnalysis;
    private final ScanResult scanResult;
    private final AnalysisStatistics analysisStatistics;
    /**
     * This is not a constructor argument. It is taken from reviewAnalysis.readiness() during
     * construction, after the scan's functions and groups have been handed to the analysis.
     */
    private final CryptoFindingAssessment cryptoFindingAssessment;
    private final Path outputDirectory;
    private final Path resultsPath;
    private final String scanSessionId;
    private final Instant generatedAt;
    private final String projectName;
    private final String projectVersion;
    private final List<String> skipFolders;

    /**
     * The names let bean-based tools match properties to this nine-argument form, which supplies
     * no skip folders. The ten-argument constructor has no such annotation.
     */
    @ConstructorProperties({"scanResult", "analysisStatistics", "reviewAnalysis", "outputDirectory", "resultsPath",
            "scanSessionId", "generatedAt", "projectName", "projectVersion"})
    public ReportGenerationInput(ScanResult scanResult,
                                 AnalysisStatistics analysisStatistics,
                                 CryptoReviewAnalysis reviewAnalysis,
                                 Path outputDirectory,
                                 Path resultsPath,
                                 String scanSessionId,
                                 Instant generatedAt,
                                 String projectName,
                                 String projectVersion) {
        // Delegates with an empty immutable list, so every path ends in the full constructor and
        // its checks.
        this(scanResult, analysisStatistics, reviewAnalysis, outputDirectory, resultsPath,
                scanSessionId, generatedAt, projectName, projectVersion, List.of());
    }

    public ReportGenerationInput(ScanResult scanResult,
                                 AnalysisStatistics analysisStatistics,
                                 CryptoReviewAnalysis reviewAnalysis,
                                 Path outputDirectory,
                                 Path resultsPath,
                                 String scanSessionId,
                                 Instant generatedAt,
                                 String projectName,
                                 String projectVersion,
                                 List<String> skipFolders) {
        // All ten arguments are checked before any call on reviewAnalysis. A null argument
        // therefore throws NullPointerException, naming the field, before the analysis is touched.
        Objects.requireNonNull(scanResult, "scanResult is required");
        Objects.requireNonNull(analysisStatistics, "analysisStatistics is required");
        Objects.requireNonNull(reviewAnalysis, "reviewAnalysis is required");
        Objects.requireNonNull(outputDirectory, "outputDirectory is required");
        Objects.requireNonNull(resultsPath, "resultsPath is required");
        Objects.requireNonNull(scanSessionId, "scanSessionId is required");
        Objects.requireNonNull(generatedAt, "generatedAt is required");
        Objects.requireNonNull(projectName, "projectName is required");
        Objects.requireNonNull(projectVersion, "projectVersion is required");
        Objects.requireNonNull(skipFolders, "skipFolders is required");

        // Each crypto function is passed to reviewAnalysis.finding and the return value is
        // dropped. These calls run before readiness() is read below, so anything they set up in
        // the analysis is in place when the assessment is captured. Any exception they throw stops
        // construction.
        scanResult.cryptoFunctions().forEach(reviewAnalysis::finding);
        // Each group id goes to group and then to guidance, once per group and in that order. A
        // scan with no groups skips both calls.
        scanResult.groups().forEach(group -> {
            reviewAnalysis.group(group.groupId());
            reviewAnalysis.guidance(group.groupId());
        });

        this.scanResult = scanResult;
        this.analysisStatistics = analysisStatistics;
        this.reviewAnalysis = reviewAnalysis;
        // readiness() is called only here. The accessors return this stored value rather than
        // calling it again.
        this.cryptoFindingAssessment = reviewAnalysis.readiness();
        this.outputDirectory = outputDirectory;
        this.resultsPath = resultsPath;
        this.scanSessionId = scanSessionId;
        this.generatedAt = generatedAt;
        this.projectName = projectName;
        this.projectVersion = projectVersion;
        // Copied so the stored list is immutable and detached from the caller's. List.copyOf
        // throws on a null entry.
        this.skipFolders = List.copyOf(skipFolders);
    }

    public CryptoReviewAnalysis reviewAnalysis() { return reviewAnalysis; }
    public ScanResult scanResult() { return scanResult; }
    public AnalysisStatistics analysisStatistics() { return analysisStatistics; }
    public CryptoFindingAssessment cryptoFindingAssessment() { return cryptoFindingAssessment; }
    public Path outputDirectory() { return outputDirectory; }
    public Path resultsPath() { return resultsPath; }
    public String scanSessionId() { return scanSessionId; }
    public Instant generatedAt() { return generatedAt; }
    public String projectName() { return projectName; }
    public String projectVersion() { return projectVersion; }
    public List<String> skipFolders() { return skipFolders; }

    /**
     * These return the same fields as the accessors above. reviewAnalysis has no get-prefixed
     * twin.
     */
    public ScanResult getScanResult() { return scanResult; }
    public AnalysisStatistics getAnalysisStatistics() { return analysisStatistics; }
    public CryptoFindingAssessment getCryptoFindingAssessment() { return cryptoFindingAssessment; }
    public Path getOutputDirectory() { return outputDirectory; }
    public Path getResultsPath() { return resultsPath; }
    public String getScanSessionId() { return scanSessionId; }
    public Instant getGeneratedAt() { return generatedAt; }
    public String getProjectName() { return projectName; }
    public String getProjectVersion() { return projectVersion; }
    public List<String> getSkipFolders() { return skipFolders; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportGenerationInput that = (ReportGenerationInput) o;
        // Compares all eleven fields, including the derived assessment. Two inputs are equal only
        // when their review analyses, scan results and every other value compare equal.
        return Objects.equals(reviewAnalysis, that.reviewAnalysis)
                && Objects.equals(scanResult, that.scanResult)
                && Objects.equals(analysisStatistics, that.analysisStatistics)
                && Objects.equals(cryptoFindingAssessment, that.cryptoFindingAssessment)
                && Objects.equals(outputDirectory, that.outputDirectory)
                && Objects.equals(resultsPath, that.resultsPath)
                && Objects.equals(scanSessionId, that.scanSessionId)
                && Objects.equals(generatedAt, that.generatedAt)
                && Objects.equals(projectName, that.projectName)
                && Objects.equals(projectVersion, that.projectVersion)
                && Objects.equals(skipFolders, that.skipFolders);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, which keeps the two consistent.
        return Objects.hash(reviewAnalysis, scanResult, analysisStatistics, cryptoFindingAssessment, outputDirectory,
                resultsPath, scanSessionId, generatedAt, projectName, projectVersion, skipFolders);
    }

    @Override
    public String toString() {
        // Lists every field except reviewAnalysis, so the analysis itself never appears in this
        // text.
        return "ReportGenerationInput[scanResult=" + scanResult + ", analysisStatistics=" + analysisStatistics
                + ", cryptoFindingAssessment=" + cryptoFindingAssessment + ", outputDirectory=" + outputDirectory
                + ", resultsPath=" + resultsPath + ", scanSessionId=" + scanSessionId + ", generatedAt=" + generatedAt
                + ", projectName=" + projectName + ", projectVersion=" + projectVersion + ", skipFolders=" + skipFolders
                + "]";
    }
}
