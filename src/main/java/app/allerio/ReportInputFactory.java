/*
 * Copies the fields of a report assembly request into a generation input and adds a fresh scan ID
 * and the current time from its clock.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.ReportAssemblyRequest;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

public final class ReportInputFactory {

    private final Clock clock;
    private final Supplier<String> idSupplier;

    public ReportInputFactory() {
        // IDs read "scan-" followed by a random UUID, and timestamps come from the UTC system
        // clock.
        this(Clock.systemUTC(), () -> "scan-" + UUID.randomUUID());
    }

    private ReportInputFactory(Clock clock, Supplier<String> idSupplier) {
        this.clock = Objects.requireNonNull(clock);
        this.idSupplier = Objects.requireNonNull(idSupplier);
    }

    /**
     * Each call draws a new ID and a new clock reading, so two inputs built from one request get
     * separate IDs and separate timestamps.
     */
    public ReportGenerationInput createInput(ReportAssemblyRequest request) {
        Objects.requireNonNull(request, "request is required");
        return new ReportGenerationInput(
                request.scanResult(),
                request.statistics(),
                request.reviewAnalysis(),
                request.outputDirectory(),
                request.rawResultsPath(),
                idSupplier.get(),
                Instant.now(clock),
                request.projectName(),
                request.projectVersion(),
                request.skipFolders()
        );
    }
}
