/*
 * Prints the analysis phases of a run as plain-text sections on standard output: a result-load
 * summary, statistics, the operation groups with their steps, and the generated report artifacts
 * with per-operation and per-algorithm counts. Every section starts with a title and a dashed
 * underline and ends with a blank line, except that printOperationGroups prints nothing at all for
 * an empty list. Each group goes through printGroup, which calls printGroupTarget, printMap,
 * printList and printSteps in that fixed order. The small helpers leave out any heading whose
 * collection is empty. The class keeps no state, so its methods can be called in any order.
 */
package app.allerio;

import java.util.List;
import java.util.Map;

public final class AnalysisReportWriter {
    AnalysisReportWriter() {
    }

    /**
     * Nothing is computed here: each line shows one field of the load view as it is, with labels
     * padded so the colons line up.
     */
    public static void printResultLoad(AlleRioResultLoadCliView load) {
        System.out.println("AlleRio Result Load");
        System.out.println("--------------------");
        System.out.println("Results Path : " + load.resultsPath);
        System.out.println("Raw Results  : " + load.rawResultCount);
        System.out.println("Findings     : " + load.acceptedFindingCount);
        System.out.println("Crypto Funcs : " + load.cryptoFunctionCount);
        System.out.println("Rejected     : " + load.rejectedFindingCount);
        System.out.println("Groups       : " + load.groupCount);
        System.out.println();
    }

    static void printStatistics(AnalysisStatisticsView statistics) {
        System.out.println("Analysis Statistics");
        System.out.println("-------------------");
        System.out.println("Critical Vulnerabilities : " + statistics.criticalVulnerabilityCount);
        System.out.println("High Vulnerabilities     : " + statistics.highVulnerabilityCount);
        System.out.println("High Confidence Findings : " + statistics.highConfidenceFindingCount);
        System.out.println("Unique CWEs              : " + statistics.uniqueCweCount);
        System.out.println();
    }

    static void printOperationGroups(List<OperationGroupCliView> groups) {
        // An empty list returns before the title, so neither an empty section nor its trailing
        // blank line appears.
        if (groups.isEmpty()) {
            return;
        }
        System.out.println("Operation Groups");
        System.out.println("----------------");
        for (OperationGroupCliView group : groups) {
            printGroup(group);
        }
        System.out.println();
    }

    static void printReport(ReportGenerationCliView report) {
        System.out.println("Report Generation");
        System.out.println("-----------------");
        // Prints one line per artifact in list order, as "name : path". The two count maps follow
        // under their own headings, and each is left out when empty.
        for (ReportArtifactCliView artifact : report.artifacts) {
            System.out.println(artifact.name + " : " + artifact.path);
        }
        printCounts("By Operation", report.operationCounts);
        printCounts("By Algorithm", report.algorithmCounts);
        System.out.println();
    }

    private static void printGroup(OperationGroupCliView group) {
        // The header tells a multi-step group from a single one. ViewMapper sets multiStep when
        // the group holds more than one finding.
        System.out.println(group.multiStep ? "Grouped Crypto Operation" : "Single Crypto Operation");
        System.out.println("Group ID  : " + group.groupId);
        System.out.println("File      : " + group.file);
        System.out.println("Operation : " + group.operation);
        // Shows the covered range as start-end; for example, startLine 12 and endLine 18 print
        // "Lines     : 12-18".
        System.out.println("Lines     : " + group.startLine + "-" + group.endLine);
        System.out.println("Steps     : " + group.steps.size());
        printGroupTarget(group);
        printMap("Traced Parameters", group.tracedParameters, "  - ");
        printList("Group Risk Signals", group.riskSignals);
        printSteps(group.steps);
        System.out.println();
    }

    private static void printGroupTarget(OperationGroupCliView group) {
        // The three object lines are skipped only when name, scope and type are all null or blank.
        // Once any one is present, the missing ones print as "(not set)", so the block always
        // keeps its three rows.
        if (isMissingText(group.objectName)
                && isMissingText(group.objectScope)
                && isMissingText(group.objectType)) {
            return;
        }
        System.out.println("Object    : " + valueOrNotSet(group.objectName));
        System.out.println("Scope     : " + valueOrNotSet(group.objectScope));
        System.out.println("Type      : " + valueOrNotSet(group.objectType));
    }

    private static void printSteps(List<OperationStepCliView> steps) {
        System.out.println("Operation Steps:");
        for (OperationStepCliView step : steps) {
            // Step numbers come from the view, where ViewMapper numbers them from 1. Parameters,
            // signals and CWEs are indented deeper than the step line so they read as part of it.
            System.out.println("  Step " + step.stepNumber + " line " + step.line);
            System.out.println("    Rule        : " + step.ruleId);
            System.out.println("    Operation   : " + step.operation);
            System.out.println("    Quantum Risk: " + step.quantumRisk);
            System.out.println("    Confidence  : " + step.confidence);
            System.out.println("    Provider    : " + step.provider);
            printMap("    Parameters", step.parameters, "      - ");
            printList("    Risk Signals", step.riskSignals);
            printList("    CWEs", step.cwes);
        }
    }

    /**
     * Prints one "key: value" line per entry, in the map's own iteration order. The prefix sets
     * the indent, which is how step parameters nest under their step.
     */
    private static void printMap(String title, Map<String, String> map, String prefix) {
        if (map.isEmpty()) {
            return;
        }
        System.out.println(title + ":");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            System.out.println(prefix + entry.getKey() + ": " + entry.getValue());
        }
    }

    private static void printList(String title, List<String> values) {
        // Uses List.toString, so a list of A and B prints as "title: [A, B]" on a single line. An
        // empty list prints nothing.
        if (!values.isEmpty()) {
            System.out.println(title + ": " + values);
        }
    }

    /**
     * Same layout as printMap, but with a fixed two-space bullet and integer values.
     */
    private static void printCounts(String title, Map<String, Integer> counts) {
        if (counts.isEmpty()) {
            return;
        }
        System.out.println(title + ":");
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            System.out.println("  - " + entry.getKey() + ": " + entry.getValue());
        }
    }

    private static boolean isMissingText(String text) {
        // Whitespace-only text counts as missing, which is also the rule valueOrNotSet relies on.
        return text == null || text.isBlank();
    }

    private static String valueOrNotSet(String value) {
        return isMissingText(value) ? "(not set)" : value;
    }
}
