/*
 * Tallies findings by quantum risk and by confidence, and gathers their CWE identifiers into one
 * set that keeps first-seen order and drops repeats. Only values that occur get a map entry, so an
 * empty list yields a total of zero and two empty maps.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AnalysisStatisticsFactory {

    public static AnalysisStatistics summarize(List<CryptoFinding> findings) {
        Objects.requireNonNull(findings, "findings are required");

        EnumMap<QuantumRisk, Integer> riskCounts = new EnumMap<>(QuantumRisk.class);
        EnumMap<ConfidenceScore, Integer> confidenceCounts = new EnumMap<>(ConfidenceScore.class);
        Set<String> cwes = new LinkedHashSet<>();

        for (CryptoFinding finding : findings) {
            // EnumMap rejects null keys, so a finding with a null risk or confidence ends the
            // summary with NullPointerException.
            countRisk(riskCounts, finding.quantumRisk());
            countConfidence(confidenceCounts, finding.confidence());
            cwes.addAll(finding.cwes());
        }

        return new AnalysisStatistics(
                findings.size(),
                riskCounts,
                confidenceCounts,
                cwes
        );
    }

    private static void countRisk(Map<QuantumRisk, Integer> counts, QuantumRisk risk) {
        // The first sighting stores 1 through the default of 0 and later ones add one, so three
        // findings sharing a risk leave it mapped to 3.
        counts.put(risk, counts.getOrDefault(risk, 0) + 1);
    }

    private static void countConfidence(Map<ConfidenceScore, Integer> counts, ConfidenceScore confidence) {
        counts.put(confidence, counts.getOrDefault(confidence, 0) + 1);
    }
}
