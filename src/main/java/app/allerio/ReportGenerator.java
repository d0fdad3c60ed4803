/*
 * Checks its two collaborators for null at construction and forwards each generate call to a
 * ReportWriter built from them, returning that writer's result as is.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationResult;

import java.util.Objects;

public final class ReportGenerator {

    /**
     * Built once and reused by every generate call.
     */
    private final ReportWriter delegate;

    public ReportGenerator(JsonReportWriter reportOutputService, ReportGenerationOptions options) {
        delegate = new ReportWriter(
                Objects.requireNonNull(reportOutputService, "reportOutputService is required"),
                Objects.requireNonNull(options, "options is required")
        );
    }

    public ReportGenerationResult generate(ReportGenerationInput input) {
        return delegate.generate(input);
    }
}
