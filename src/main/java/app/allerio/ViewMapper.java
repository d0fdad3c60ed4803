/*
 * Converts domain scan, grouping, statistics and report results into the CLI view objects that
 * ConsoleReporter and AnalysisReportWriter print. Groups are mapped one by one through
 * toGroupView, which maps each group's findings to numbered steps and its risk signals to enum
 * names. The group, step and signal lists are returned through List.copyOf, so they are
 * unmodifiable and a null element fails at once with a NullPointerException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationResult;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ViewMapper {
    /**
     * The rejected count is the size of the rejected list, while the other counts come from the
     * result's own totals.
     */
    public static AlleRioResultLoadCliView toResultLoadView(Path path, ScanResult result) {
        return new AlleRioResultLoadCliView(
                path,
                result.rawResultCount(),
                result.getTotalFindings(),
                result.getTotalCryptoFunctions(),
                result.rejectedFindings().size(),
                result.getTotalGroups());
    }

    public static AnalysisStatisticsView toStatisticsView(AnalysisStatistics statistics) {
        return new AnalysisStatisticsView(
                statistics.getCriticalCount(),
                statistics.getHighCount(),
                statistics.getHighConfidenceCount(),
                statistics.getUniqueCweCount());
    }

    /**
     * Keeps the input order, so groups print in the order the domain list holds them.
     */
    public static List<OperationGroupCliView> toGroupViews(List<CryptoOperationGroup> groups) {
        List<OperationGroupCliView> views = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            views.add(toGroupView(group));
        }
        return List.copyOf(views);
    }

    public static ReportGenerationCliView toReportView(ReportGenerationResult result) {
        List<ReportArtifactCliView> artifacts = new ArrayList<>();
        // Artifacts keep their order, and the two count maps are passed through as they are.
        for (GeneratedReportArtifact artifact : result.artifacts()) {
            artifacts.add(new ReportArtifactCliView(artifact.name(), artifact.path()));
        }
        return new ReportGenerationCliView(
                artifacts,
                result.operationCounts(),
                result.algorithmCounts());
    }

    private static OperationGroupCliView toGroupView(CryptoOperationGroup group) {
        // Enums are shown by name(), the declared constant name. A group counts as multi-step only
        // when it holds more than one finding; one or zero findings give the single-operation
        // header.
        return new OperationGroupCliView(
                group.groupId(),
                group.file(),
                group.operation().name(),
                group.objectName(),
                group.objectScope(),
                group.objectType(),
                group.startLine(),
                group.endLine(),
                group.findings().size() > 1,
                group.tracedParameters(),
                toSignalNames(group.riskSignals()),
                toStepViews(group.findings()));
    }

    private static List<OperationStepCliView> toStepViews(List<CryptoFinding> findings) {
        List<OperationStepCliView> views = new ArrayList<>();
        // Step numbers are 1-based positions in the findings list, so the third finding becomes
        // Step 3; the finding's own source line is kept separately.
        for (int i = 0; i < findings.size(); i++) {
            CryptoFinding finding = findings.get(i);
            views.add(new OperationStepCliView(
                    i + 1,
                    finding.line(),
                    finding.ruleId(),
                    finding.operation().name(),
                    finding.parameters(),
                    toSignalNames(finding.riskSignals()),
                    finding.cwes(),
                    finding.quantumRisk().name(),
                    finding.confidence().name(),
                    finding.provider()));
        }
        return List.copyOf(views);
    }

    /**
     * Accepts any Iterable, so both group and finding signal collections fit, and the names follow
     * the collection's iteration order.
     */
    private static List<String> toSignalNames(Iterable<RiskSignal> signals) {
        List<String> names = new ArrayList<>();
        for (RiskSignal signal : signals) {
            names.add(signal.name());
        }
        return List.copyOf(names);
    }
}
