/*
 * Builds the scanner's whole object graph by hand and then hands the command-line arguments to
 * CryptoScanCli. It first resolves a reference catalog database file and opens it, then loads the
 * function, rule-binding, algorithm and parameter-evidence catalogs from it. Those catalogs, a
 * single ObjectMapper, one LicenseGate and one command factory and process runner are each built
 * once and shared by several collaborators. The developer-mode flag from the build info changes
 * the parser, usage text, console output and report options. Nothing reads the arguments until the
 * last call, so any exception thrown while loading catalogs ends main before the arguments are
 * parsed.
 */
package com.evnonex.codescanner;

import app.allerio.AlgorithmAliasRule;
import app.allerio.AlgorithmCatalogLoader;
import app.allerio.AlgorithmResolver;
import app.allerio.GroupAlgorithmResolver;
import app.allerio.ArgumentValidator;
import app.allerio.BuildInfo;
import app.allerio.BuildInfoLoader;
import app.allerio.CSharpContextClassifier;
import app.allerio.CliParser;
import app.allerio.CliUsage;
import app.allerio.ConfigurationSourceRef;
import app.allerio.ConsoleReporter;
import app.allerio.PropertyConstantResolver;
import app.allerio.ContextRelationshipRule;
import app.allerio.CryptoScanCli;
import app.allerio.CatalogParameterDefaults;
import app.allerio.CryptoFunctionCandidateBuildService;
import app.allerio.ScanServices;
import app.allerio.FindingEnricher;
import app.allerio.FindingParameterMerger;
import app.allerio.FindingPipeline;
import app.allerio.AlleRioFindingValidator;
import app.allerio.FipsGroupAssessor;
import app.allerio.FipsSourceAnnotator;
import app.allerio.AssessmentPipeline;
import app.allerio.CryptoOperationGroupSourceHolder;
import app.allerio.GeneratorConfigurationRule;
import app.allerio.GoCipherContextRule;
import app.allerio.GoHashContextRule;
import app.allerio.CryptoOperationGroupPipeline;
import app.allerio.FindingPropagator;
import app.allerio.CryptoOperationGroupPropagationService;
import app.allerio.CryptoOperationGroupAssessmentEnricher;
import app.allerio.GroupMemberParameterRule;
import app.allerio.GroupEvidenceResolver;
import app.allerio.GroupRiskAssessor;
import app.allerio.H2CryptoFunctionCatalogLoader;
import app.allerio.H2FipsSourceAssessmentLoader;
import app.allerio.H2MetavariableValidationLoader;
import app.allerio.H2AlleRioRuleBindingLoader;
import app.allerio.JavaContextClassificationRule;
import app.allerio.JsonReportWriter;
import app.allerio.LibraryPrepassRunner;
import app.allerio.LicenseContext;
import app.allerio.LicenseGate;
import app.allerio.LicenseValidationClient;
import app.allerio.LicenseValidationHolder;
import app.allerio.LicenseViewMapper;
import app.allerio.NodeContextRelationships;
import app.allerio.AlleRioCommandFactory;
import app.allerio.AlleRioScanRunner;
import app.allerio.AlleRioPreparer;
import app.allerio.AlleRioProcessRunner;
import app.allerio.AlleRioReportReader;
import app.allerio.FindingJsonReader;
import app.allerio.AlleRioRuleMaterializer;
import app.allerio.OpenSslContextParameters;
import app.allerio.CryptoOperationGrouper;
import app.allerio.CryptoOperationGroupFinalizationService;
import app.allerio.ParameterEvidenceResolverLoader;
import app.allerio.ParameterPolicyApplier;
import app.allerio.ParameterPolicyRuleLoader;
import app.allerio.ProjectLanguageDetector;
import app.allerio.PythonContextRelationships;
import app.allerio.QuantumRiskClassifier;
import app.allerio.RuleConfigHolder;
import app.allerio.ReferenceCatalogDatabase;
import app.allerio.ReportGenerator;
import app.allerio.ReportHolder;
import app.allerio.ReportInputFactory;
import app.allerio.ReviewAnalysisBuilder;
import app.allerio.RiskSignalEnricher;
import app.allerio.GroupRiskSignalEnricher;
import app.allerio.RiskSignalMerger;
import app.allerio.GroupRiskSignalMerger;
import app.allerio.CryptoFunctionCandidateBuildServiceHolder;
import app.allerio.RuleDirectoryResolver;
import app.allerio.RulesDirectoryLocator;
import app.allerio.ScanResultAssembler;
import app.allerio.ScanRequest;
import app.allerio.ScannerResourceLoader;
import app.allerio.ServicesHolder;
import app.allerio.AnalysisStatisticsFactory;
import app.allerio.ViewMapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBindingCatalog;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.nio.file.Path;
import java.util.List;

/**
 * Holds only the static entry point; the private constructor blocks instantiation.
 */
public final class ScannerServiceApplication {
  private ScannerServiceApplication() {
  }

  /**
   * Constructs every collaborator in sequence with no lazy creation, so every catalog is read at
   * startup even for runs that only print usage.
   */
  public static void main(String[] args) {
    new BuildInfoLoader();
    BuildInfo buildInfo = BuildInfoLoader.load();
    ObjectMapper objectMapper = new ObjectMapper();
    ScannerResourceLoader resourceLoader = new ScannerResourceLoader();
    // The path returned here is the database that every H2 loader and policy loader below reads,
    // through the one referenceCatalogDatabase instance.
    Path referenceDatabaseFile = ReferenceCatalogDatabase.materializeCatalog(resourceLoader);
    // file password and user password, separated by a space
    ReferenceCatalogDatabase referenceCatalogDatabase = new ReferenceCatalogDatabase(
        referenceDatabaseFile,
        "FILE_PASSWORD_PLACEHOLDER USER_PASSWORD_PLACEHOLDER");
    // Must be loaded before the rule-binding catalog, because the binding loader takes this
    // function catalog as an argument.
    CryptoFunctionCatalog functionCatalog = new H2CryptoFunctionCatalogLoader(referenceCatalogDatabase)
        .loadCatalog();
    AlleRioRuleBindingCatalog ruleBindingCatalog = new H2AlleRioRuleBindingLoader(
        referenceCatalogDatabase,
        functionCatalog)
        .loadBindingCatalog();
    AlgorithmReferenceCatalog algorithmCatalog = new AlgorithmCatalogLoader(referenceCatalogDatabase)
        .loadCatalog();
    ParameterEvidenceResolverCatalog evidenceResolverCatalog = new ParameterEvidenceResolverLoader(
        referenceCatalogDatabase)
        .load();
    // This single gate is passed to the license holder, the validation client and the license
    // context, so all three act on the same license state.
    LicenseGate licenseGate = new LicenseGate();
    // The same developerMode value also feeds the console reporter, the usage printer and the
    // report generation options at the end.
    CliParser cliParser = new CliParser(buildInfo.developerMode);
    CliUsage usagePrinter = new CliUsage(buildInfo.developerMode);
    ConsoleReporter consoleReporter = new ConsoleReporter(buildInfo.developerMode);
    ArgumentValidator argumentValidator = new ArgumentValidator();
    LicenseViewMapper licenseViewMapper = new LicenseViewMapper(buildInfo);
    ViewMapper viewMapper = new ViewMapper();
    LicenseValidationHolder licenseService = new LicenseValidationHolder(licenseGate);
    LicenseValidationClient licenseActivationClient = new LicenseValidationClient(licenseGate);
    LicenseContext licenseContext = new LicenseContext(licenseGate);
    ProjectLanguageDetector languageDetector = new ProjectLanguageDetector();
    AlleRioPreparer alleRioPreparer = new AlleRioPreparer(
        languageDetector,
        new RuleDirectoryResolver(
            RulesDirectoryLocator.findRulesRoot(),
            resourceLoader));
    // The command factory, process runner and rule materializer are each created once and given to
    // both the scan runner and the library prepass runner.
    AlleRioCommandFactory commandFactory = new AlleRioCommandFactory();
    AlleRioProcessRunner processRunner = new AlleRioProcessRunner();
    AlleRioRuleMaterializer ruleMaterializer = new AlleRioRuleMaterializer(resourceLoader);
    // The prepass runner gets its own AlleRioReportReader built with no arguments, while the
    // report holder below gets one built with the shared ObjectMapper.
    ScanRequest scanRunner = new ScanRequest(
        new AlleRioScanRunner(commandFactory, processRunner, ruleMaterializer),
        new ConfigurationSourceRef(new LibraryPrepassRunner(
            RulesDirectoryLocator.findRulesRoot(),
            commandFactory,
            processRunner,
            new AlleRioReportReader(),
            ruleMaterializer)));
    // This objectMapper instance is also the one given to JsonReportWriter, so report reading and
    // writing share one mapper.
    ReportHolder reportHolder = new ReportHolder(new AlleRioReportReader(objectMapper));
    RuleConfigHolder rawReportParser = new RuleConfigHolder(new FindingJsonReader());
    // Combines the metavariable validation rules loaded from the database with the binding catalog
    // loaded above.
    AlleRioFindingValidator findingValidator = new AlleRioFindingValidator(
        new H2MetavariableValidationLoader(referenceCatalogDatabase).loadValidationRules(),
        ruleBindingCatalog);
    ServicesHolder findingMapper = new ServicesHolder(new ScanServices());
    CryptoFunctionCandidateBuildServiceHolder ruleBindingFilter = new CryptoFunctionCandidateBuildServiceHolder(new CryptoFunctionCandidateBuildService(ruleBindingCatalog));
    FindingParameterMerger parameterMerger = new FindingParameterMerger();
    PropertyConstantResolver contextEnricher = new PropertyConstantResolver(evidenceResolverCatalog);
    CatalogParameterDefaults findingAnnotator = new CatalogParameterDefaults(functionCatalog);
    // Per-finding assessment steps; the algorithm catalog is shared by the algorithm resolver and
    // the quantum risk classifier.
    AssessmentPipeline functionAssessor = new AssessmentPipeline(
        new RiskSignalMerger(),
        new AlgorithmResolver(algorithmCatalog),
        new ParameterPolicyApplier(new ParameterPolicyRuleLoader(referenceCatalogDatabase)),
        new FindingPipeline(new RiskSignalEnricher(), new FindingEnricher()),
        new QuantumRiskClassifier(algorithmCatalog),
        new FipsSourceAnnotator(new H2FipsSourceAssessmentLoader(referenceCatalogDatabase)));
    CryptoOperationGroupSourceHolder operationGrouper = new CryptoOperationGroupSourceHolder(new CryptoOperationGrouper());
    // The group evidence resolver applies these rules in list order, so reordering them can change
    // how relationships are propagated.
    CryptoOperationGroupFinalizationService operationLinker = new CryptoOperationGroupFinalizationService(
        new GroupEvidenceResolver(List.of(
            new GroupMemberParameterRule(),
            new AlgorithmAliasRule(algorithmCatalog),
            new OpenSslContextParameters(functionCatalog),
            new CSharpContextClassifier(),
            new GoHashContextRule(),
            new PythonContextRelationships(),
            new GoCipherContextRule(),
            new NodeContextRelationships(),
            new ContextRelationshipRule(),
            new GeneratorConfigurationRule(),
            new JavaContextClassificationRule())));
    // The group-level pipeline is built inline: the policy and FIPS loaders are created again
    // here, and their results (parameterPolicyRules() and fipsMetadata()) are passed instead of
    // the loaders themselves.
    CryptoScanCli cli = new CryptoScanCli(
        cliParser,
        usagePrinter,
        consoleReporter,
        argumentValidator,
        licenseViewMapper,
        viewMapper,
        licenseService,
        licenseActivationClient,
        licenseContext,
        alleRioPreparer,
        scanRunner,
        reportHolder,
        rawReportParser,
        findingValidator,
        findingMapper,
        ruleBindingFilter,
        parameterMerger,
        contextEnricher,
        findingAnnotator,
        functionAssessor,
        operationGrouper,
        operationLinker,
        new CryptoOperationGroupPipeline(
            new GroupRiskSignalMerger(),
            new GroupAlgorithmResolver(algorithmCatalog),
            new GroupRiskSignalEnricher(new ParameterPolicyRuleLoader(referenceCatalogDatabase).parameterPolicyRules()),
            new CryptoOperationGroupAssessmentEnricher(),
            new GroupRiskAssessor(algorithmCatalog),
            new FipsGroupAssessor(new H2FipsSourceAssessmentLoader(referenceCatalogDatabase)
                .fipsMetadata())),
        new CryptoOperationGroupPropagationService(new FindingPropagator()),
        new ScanResultAssembler(),
        new AnalysisStatisticsFactory(),
        new ReviewAnalysisBuilder(),
        new ReportInputFactory(),
        new ReportGenerator(
            new JsonReportWriter(objectMapper),
            new ReportGenerationOptions(
                buildInfo.developerMode,
                buildInfo.productVersion)));
    // The only use of args; everything above is setup.
    cli.run(args);
  }
}
