/*
 * Generates the full set of report files for one scan in the input's output directory. The
 * constructor builds the helper instances (header, statistics, FIPS, evidence, metadata and
 * inventory builders) once and passes them into one renderer per report, so the reports share the
 * same helpers. generate writes the findings, crypto functions, operation groups, assessment, CBOM
 * and SARIF reports in turn and records each written path as an artifact. The manifest is written
 * last so it can list every earlier artifact and itself.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ReportWriter {
  private final JsonReportWriter writer;
  private final FindingsReportBuilder findingsRenderer;
  private final ScanReportAssembler cryptoFunctionsRenderer;
  private final GroupsReportBuilder operationGroupsRenderer;
  private final CycloneDxBomBuilder cbomRenderer;
  private final AssessmentReportBuilder assessmentRenderer;
  private final SarifReportWriter sarifRenderer;
  private final AuditReportBuilder manifestRenderer;

  public ReportWriter(JsonReportWriter reportOutputService, ReportGenerationOptions options) {
    // Both arguments are required; a null argument fails immediately with a message that names it.
    this.writer = Objects.requireNonNull(reportOutputService, "reportOutputService is required");
    Objects.requireNonNull(options, "options is required");

    ReportHeaderMapper headerBuilder = new ReportHeaderMapper();
    ReportStatisticsBuilder statisticsBuilder = new ReportStatisticsBuilder(options.scannerVersion());
    OperationIntents intentClassifier = new OperationIntents();
    FipsAssessmentMapper fipsRenderer = new FipsAssessmentMapper();
    ParameterEvidenceFormatter evidenceRenderer = new ParameterEvidenceFormatter();
    FunctionMetadataMapper functionMetaBuilder = new FunctionMetadataMapper();
    // This single inventory builder is shared by the finding, review and CBOM renderers; the
    // statistics builder creates its own.
    CryptoAssetPropertiesBuilder inventoryBuilder = new CryptoAssetPropertiesBuilder();
    FindingSummaryBuilder findingRefBuilder = new FindingSummaryBuilder(fipsRenderer, evidenceRenderer, functionMetaBuilder);
    RiskSignalDescriber riskClassifier = new RiskSignalDescriber();
    FindingReportBuilder findingReportBuilder = new FindingReportBuilder(
        intentClassifier, riskClassifier, fipsRenderer, evidenceRenderer, functionMetaBuilder,
        inventoryBuilder);
    CryptoGroupSummaries groupSummaryBuilder = new CryptoGroupSummaries(
        riskClassifier, fipsRenderer);
    ReviewReportBuilder reviewRenderer = new ReviewReportBuilder(
        findingRefBuilder, intentClassifier, riskClassifier,
        groupSummaryBuilder, fipsRenderer, evidenceRenderer, functionMetaBuilder, inventoryBuilder);
    ReportArtifactMapper artifactBuilder = new ReportArtifactMapper();

    this.findingsRenderer = new FindingsReportBuilder(headerBuilder, findingRefBuilder, options);
    this.cryptoFunctionsRenderer = new ScanReportAssembler(
        headerBuilder, statisticsBuilder, findingReportBuilder, options);
    this.operationGroupsRenderer = new GroupsReportBuilder(
        headerBuilder, statisticsBuilder, reviewRenderer, options);
    // The holder and the CBOM asset mapper receive the same builder instance.
    InventoryHolder inventoryHolder = new InventoryHolder(inventoryBuilder);
    CryptoAssetMapper cryptoPropertyBuilder = new CryptoAssetMapper(inventoryHolder, inventoryBuilder);
    this.cbomRenderer = new CycloneDxBomBuilder(
        cryptoPropertyBuilder, options.scannerVersion());
    this.assessmentRenderer = new AssessmentReportBuilder(headerBuilder, statisticsBuilder);
    this.sarifRenderer = new SarifReportWriter(options.scannerVersion());
    this.manifestRenderer = new AuditReportBuilder(headerBuilder, statisticsBuilder, artifactBuilder);
  }

  /**
   * Reports are written one after another. If a write throws, the IllegalStateException from
   * JsonReportWriter propagates, later reports are not written, and files already written stay on
   * disk.
   */
  public final ReportGenerationResult generate(ReportGenerationInput input) {
    Objects.requireNonNull(input, "input is required");
    List<GeneratedReportArtifact> artifacts = new ArrayList<>();
    writeFindings(input, artifacts);
    writeCryptoFunctions(input, artifacts);
    writeOperationGroups(input, artifacts);
    writeAssessment(input, artifacts);
    writeCbom(input, artifacts);
    writeSarif(input, artifacts);
    // This must run last, because the manifest lists the artifacts collected by the earlier steps.
    writeManifest(input, artifacts);

    // The returned counts come from the same assessment object that the manifest received.
    return new ReportGenerationResult(
        artifacts,
        input.cryptoFindingAssessment().operationCounts(),
        input.cryptoFindingAssessment().algorithmCounts());
  }

  private void writeFindings(
      ReportGenerationInput input,
      List<GeneratedReportArtifact> artifacts) {
    writeArtifact(input, artifacts, "findings", "findings.json", findingsRenderer.build(input));
  }

  private void writeCbom(ReportGenerationInput input, List<GeneratedReportArtifact> artifacts) {
    writeArtifact(input, artifacts, "cbom", "cbom.json", cbomRenderer.build(input));
  }

  private void writeAssessment(ReportGenerationInput input, List<GeneratedReportArtifact> artifacts) {
    writeArtifact(
        input,
        artifacts,
        "crypto-finding-assessment",
        "crypto-finding-assessment.json",
        assessmentRenderer.toReport(input, input.cryptoFindingAssessment()));
  }

  private void writeCryptoFunctions(
      ReportGenerationInput input,
      List<GeneratedReportArtifact> artifacts) {
    writeArtifact(
        input,
        artifacts,
        "crypto-functions",
        "crypto-functions.json",
        cryptoFunctionsRenderer.build(input));
  }

  private void writeOperationGroups(
      ReportGenerationInput input,
      List<GeneratedReportArtifact> artifacts) {
    writeArtifact(
        input,
        artifacts,
        "operation-groups",
        "operation-groups.json",
        operationGroupsRenderer.build(input));
  }

  private void writeSarif(ReportGenerationInput input, List<GeneratedReportArtifact> artifacts) {
    // The SARIF report goes through the same JSON writer, under the file name results.sarif and
    // the artifact name sarif.
    writeArtifact(input, artifacts, "sarif", "results.sarif", sarifRenderer.build(input));
  }

  private void writeManifest(ReportGenerationInput input, List<GeneratedReportArtifact> artifacts) {
    Path path = input.outputDirectory().resolve("manifest.json");
    GeneratedReportArtifact manifestArtifact = new GeneratedReportArtifact("manifest", path);
    // The manifest's own entry is added to a copy handed to the renderer, so the manifest lists
    // itself. It joins the caller's list only after the write succeeds.
    List<GeneratedReportArtifact> allArtifacts = new ArrayList<>(artifacts);
    allArtifacts.add(manifestArtifact);
    writer.writeJson(
        path,
        manifestRenderer.build(
            input,
            allArtifacts,
            input.cryptoFindingAssessment().operationCounts(),
            input.cryptoFindingAssessment().algorithmCounts()));
    artifacts.add(manifestArtifact);
  }

  private void writeArtifact(
      ReportGenerationInput input,
      List<GeneratedReportArtifact> artifacts,
      String name,
      String fileName,
      Map<String, Object> report) {
    // The artifact is recorded only after writeJson returns, so the list holds only files that
    // were written.
    Path path = input.outputDirectory().resolve(fileName);
    writer.writeJson(path, report);
    artifacts.add(new GeneratedReportArtifact(name, path));
  }
}
