/*
 * Runs findings through two enrichment stages in a fixed order: risk signals and provider first,
 * then the configured finding enricher, which therefore sees the signals already added. Both
 * stages are required at construction, so neither field is ever null.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;
import java.util.Objects;

/**
 * Adds risk signals to findings, then passes them to the configured finding enricher.
 */
public final class FindingPipeline {

    private final RiskSignalEnricher riskSignalEnricher;
    private final FindingEnricher findingEnricher;

    public FindingPipeline(RiskSignalEnricher riskSignalEnricher, FindingEnricher findingEnricher) {
        this.riskSignalEnricher = Objects.requireNonNull(riskSignalEnricher);
        this.findingEnricher = Objects.requireNonNull(findingEnricher);
    }

    public List<CryptoFinding> enrichAndProcess(List<CryptoFinding> findings) {
        List<CryptoFinding> enriched = riskSignalEnricher.enrichAll(findings);
        return findingEnricher.enrichAll(enriched);
    }
}
