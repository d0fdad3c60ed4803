package com.evnonex.codescanner.domain.model.licensing;

import java.nio.file.Path;
import java.util.List;

/**
 * All explicit inputs required to authorize one scan.
 *
 * @param activation license activation input
 * @param projectPath selected source project
 * @param scanTargetPaths exact files/directories selected for analysis
 * @param outputDirectory report destination
 */
public record ScanAuthorizationRequest(
        LicenseActivationRequest activation,
        Path projectPath,
        List<Path> scanTargetPaths,
        Path outputDirectory
) {
    /**
     * A null target list becomes empty. The copy throws on null elements, and the result is
     * immutable.
     */
    public ScanAuthorizationRequest {
        scanTargetPaths = scanTargetPaths == null ? List.of() : List.copyOf(scanTargetPaths);
    }
}
