package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;
import java.util.Objects;

/**
 * Adds risk signals to findings, then passes them to the configured finding enricher.
 */
public final class FindingPipeline {

    private final RiskSignalEnricher enricher;
    private final FindingEnricher resultProcessor;

    public FindingPipeline(RiskSignalEnricher enricher, FindingEnricher resultProcessor) {
        this.enricher = Objects.requireNonNull(enricher);
        this.resultProcessor = Objects.requireNonNull(resultProcessor);
    }

    /**
     * Risk signals and provider are added first so the finding enricher sees them; swapping the
     * calls would hide them from it.
     */
    public List<CryptoFinding> enrichAndProcess(List<CryptoFinding> findings) {
        List<CryptoFinding> enriched = enricher.enrichAll(findings);
        return resultProcessor.enrichAll(enriched);
    }
}
