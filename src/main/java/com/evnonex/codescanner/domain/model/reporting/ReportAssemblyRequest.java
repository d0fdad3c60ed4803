/*
 * Bundles the inputs for report assembly into one value object: the scan result, statistics,
 * review analysis, output and raw-results paths, project name and version, and folders to skip.
 * Every field is final and null-checked in the full constructor, and the shorter constructor
 * forwards to it with no skip folders. Apart from skipFolders, the objects are kept by reference,
 * so changes made to them elsewhere stay visible through the accessors.
 */
package com.evnonex.codescanner.domain.model.reporting;

import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Inputs required to assemble report generation state without knowing output formats.
 */
public final class ReportAssemblyRequest {
    private final ScanResult scanResult;
    private final AnalysisStatistics statistics;
    private final CryptoReviewAnalysis reviewAnalysis;
    private final Path outputDirectory;
    private final Path rawResultsPath;
    private final String projectName;
    private final String projectVersion;
    private final List<String> skipFolders;

    public ReportAssemblyRequest(ScanResult scanResult,
                                 AnalysisStatistics statistics,
                                 CryptoReviewAnalysis reviewAnalysis,
                                 Path outputDirectory,
                                 Path rawResultsPath,
                                 String projectName,
                                 String projectVersion) {
        // Passes an empty immutable list, so skipFolders() is never null for callers of this
        // overload.
        this(scanResult, statistics, reviewAnalysis, outputDirectory, rawResultsPath, projectName, projectVersion, List.of());
    }

    public ReportAssemblyRequest(ScanResult scanResult,
                                 AnalysisStatistics statistics,
                                 CryptoReviewAnalysis reviewAnalysis,
                                 Path outputDirectory,
                                 Path rawResultsPath,
                                 String projectName,
                                 String projectVersion,
                                 List<String> skipFolders) {
        // Arguments are checked in declaration order and the checks carry no message. A null
        // argument therefore fails with a bare NullPointerException from the first null one.
        this.scanResult = Objects.requireNonNull(scanResult);
        this.statistics = Objects.requireNonNull(statistics);
        this.reviewAnalysis = Objects.requireNonNull(reviewAnalysis);
        this.outputDirectory = Objects.requireNonNull(outputDirectory);
        this.rawResultsPath = Objects.requireNonNull(rawResultsPath);
        this.projectName = Objects.requireNonNull(projectName);
        this.projectVersion = Objects.requireNonNull(projectVersion);
        // The list is null-checked before List.copyOf runs. The copy also rejects null entries and
        // detaches the stored list from the caller's.
        this.skipFolders = List.copyOf(Objects.requireNonNull(skipFolders));
    }

    public ScanResult scanResult() {
        return scanResult;
    }

    public AnalysisStatistics statistics() {
        return statistics;
    }

    public CryptoReviewAnalysis reviewAnalysis() {
        return reviewAnalysis;
    }

    public Path outputDirectory() {
        return outputDirectory;
    }

    public Path rawResultsPath() {
        return rawResultsPath;
    }

    public String projectName() {
        return projectName;
    }

    public String projectVersion() {
        return projectVersion;
    }

    public List<String> skipFolders() {
        return skipFolders;
    }
}
