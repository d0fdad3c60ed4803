/*
 * Runs one crypto-usage scan from the raw command-line arguments through to a written report. run
 * first takes the license and about switches out into a CommandRunSettings. It then parses the
 * remaining arguments into CliOptions and from those into CommandLineOptions, returning early for
 * help, license activation, license status or the dry-run key/value listing. Otherwise it
 * authorizes the scan, prepares AlleRio and either runs it (with an optional library prepass) or
 * reuses existing results, then reads the JSON and turns each result into a ParsedAlleRioFinding.
 * The findings are validated in two stages, mapped to CryptoFinding, filtered by rule bindings,
 * merged, assessed, grouped and propagated before the statistics, groups and report are printed.
 * Collaborators arrive once through the constructor, and state passes between stages through
 * locals such as resultsPath, skipFolders and mapped.
 */
package app.allerio;

import allerio.DataflowTraceParser;
import allerio.FindingFilter;
import allerio.MetadataExtractor;
import allerio.ReportFindingParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.enums.SubCryptoIntent;
import com.evnonex.codescanner.domain.enums.SupportedLanguage;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioCatalogEvidence;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioContextRelation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioSourceRange;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterFlowStep;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.licensing.LicenseActivationRequest;
import com.evnonex.codescanner.domain.model.licensing.LicensePayload;
import com.evnonex.codescanner.domain.model.licensing.LicenseUsage;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationException;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationResult;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidator;
import com.evnonex.codescanner.domain.model.licensing.ScanAuthorizationRequest;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.reporting.ReportAssemblyRequest;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationResult;
import com.evnonex.codescanner.domain.model.scanning.CryptoFunctionAssessmentInput;
import com.evnonex.codescanner.domain.model.scanning.ScanAssemblyInput;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioCommand;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioExecutionResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioLibraryDetectionResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioValidationResult;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.ParsedAlleRioFinding;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.ParsedParameterEvidence;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RawAlleRioReport;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.RejectedAlleRioFinding;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.LanguageResolution;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationInput;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.AlleRioPreparationPlan;
import com.evnonex.codescanner.domain.model.scanning.opengreppreparation.RuleDirectorySelection;
import com.evnonex.codescanner.infrastructure.licensing.FileLicenseUsageRepository;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Runs one CLI invocation end to end: argument parsing, license handling, AlleRio preparation and
 * execution, result parsing, validation, grouping and report output. Exit codes are 3 for license
 * errors, 2 for configuration errors and 1 for execution errors or a failed AlleRio run.
 */
public final class CryptoScanCli {
    private final CliParser cliArgumentParser;
    private final CliUsage usagePrinter;
    private final ConsoleReporter consoleReporter;
    private final ArgumentValidator argumentReader;
    private final LicenseViewMapper licenseStatusFormatter;
    private final ViewMapper resultMapper;
    /**
     * Its licenseValidationService supplies the policy, clock and payload reader that the status
     * and dry-run views are built from.
     */
    private final LicenseValidationHolder licenseService;
    /**
     * Its licenseValidationService checks an activation when settings.enabled is set, and the run
     * ends right after printing the result.
     */
    private final LicenseValidationClient licenseActivationService;
    /**
     * Its licenseValidationService authorizes a real scan through validateScan before any AlleRio
     * preparation or output directory creation.
     */
    private final LicenseContext scanAuthorizer;
    private final AlleRioPreparer alleRioPreparer;
    /**
     * Supplies the libraryPrepassEnabled flag, the prepass runner with its rule materializer, and
     * the scan runner with its command builder and executor.
     */
    private final ScanRequest alleRioRunner;
    /**
     * Its report reader loads the AlleRio JSON from resultsPath, whether that file was just
     * written or passed in through --results.
     */
    private final ReportHolder reportReader;
    /**
     * Only its findingReader is used, and that reader's dataflowTraceParser collects the SOURCE,
     * INTERMEDIATE and SINK trace steps.
     */
    private final RuleConfigHolder rawReportParser;
    /**
     * Provides both validation stages: the metavariableRules filter runs first, then
     * validateFinding runs on the findings the filter accepted.
     */
    private final AlleRioFindingValidator findingValidator;
    private final ServicesHolder findingMapper;
    /**
     * Its service holds the rule binding catalog and the rule id resolver that decide which mapped
     * findings stay reviewable.
     */
    private final CryptoFunctionCandidateBuildServiceHolder ruleBindingFilter;
    private final FindingParameterMerger parameterMerger;
    private final PropertyConstantResolver contextEnricher;
    private final CatalogParameterDefaults findingAnnotator;
    private final AssessmentPipeline functionAssessor;
    /**
     * Its source does the first grouping of assessed findings into operation groups; the linker,
     * pipeline and propagator fields below refine those groups in that order.
     */
    private final CryptoOperationGroupSourceHolder operationGrouper;
    private final CryptoOperationGroupFinalizationService operationLinker;
    private final CryptoOperationGroupPipeline groupPipeline;
    private final CryptoOperationGroupPropagationService groupPropagator;
    private final ScanResultAssembler scanAssembler;
    private final AnalysisStatisticsFactory statisticsCalculator;
    private final ReviewAnalysisBuilder reviewAnalyzer;
    private final ReportInputFactory reportInputBuilder;
    private final ReportGenerator reportGenerator;

    /**
     * Stores each collaborator exactly as given, with no null checks, so a missing collaborator
     * only fails when the stage that reads it runs.
     */
    public CryptoScanCli(CliParser cliArgumentParser, CliUsage usagePrinter, ConsoleReporter consoleReporter, ArgumentValidator argumentReader, LicenseViewMapper licenseStatusFormatter, ViewMapper resultMapper, LicenseValidationHolder licenseService, LicenseValidationClient licenseActivationService, LicenseContext scanAuthorizer, AlleRioPreparer alleRioPreparer, ScanRequest alleRioRunner, ReportHolder reportReader, RuleConfigHolder rawReportParser, AlleRioFindingValidator findingValidator, ServicesHolder findingMapper, CryptoFunctionCandidateBuildServiceHolder ruleBindingFilter, FindingParameterMerger parameterMerger, PropertyConstantResolver contextEnricher, CatalogParameterDefaults findingAnnotator, AssessmentPipeline functionAssessor, CryptoOperationGroupSourceHolder operationGrouper, CryptoOperationGroupFinalizationService operationLinker, CryptoOperationGroupPipeline groupPipeline, CryptoOperationGroupPropagationService groupPropagator, ScanResultAssembler scanAssembler, AnalysisStatisticsFactory statisticsCalculator, ReviewAnalysisBuilder reviewAnalyzer, ReportInputFactory reportInputBuilder, ReportGenerator reportGenerator) {
        this.cliArgumentParser = cliArgumentParser;
        this.usagePrinter = usagePrinter;
        this.consoleReporter = consoleReporter;
        this.argumentReader = argumentReader;
        this.licenseStatusFormatter = licenseStatusFormatter;
        this.resultMapper = resultMapper;
        this.licenseService = licenseService;
        this.licenseActivationService = licenseActivationService;
        this.scanAuthorizer = scanAuthorizer;
        this.alleRioPreparer = alleRioPreparer;
        this.alleRioRunner = alleRioRunner;
        this.reportReader = reportReader;
        this.rawReportParser = rawReportParser;
        this.findingValidator = findingValidator;
        this.findingMapper = findingMapper;
        this.ruleBindingFilter = ruleBindingFilter;
        this.parameterMerger = parameterMerger;
        this.contextEnricher = contextEnricher;
        this.findingAnnotator = findingAnnotator;
        this.functionAssessor = functionAssessor;
        this.operationGrouper = operationGrouper;
        this.operationLinker = operationLinker;
        this.groupPipeline = groupPipeline;
        this.groupPropagator = groupPropagator;
        this.scanAssembler = scanAssembler;
        this.statisticsCalculator = statisticsCalculator;
        this.reviewAnalyzer = reviewAnalyzer;
        this.reportInputBuilder = reportInputBuilder;
        this.reportGenerator = reportGenerator;
    }

    /**
     * Returns normally after help, a license or status screen, a dry-run listing or a finished
     * report; every other outcome ends the process through System.exit. Arguments are read in two
     * passes, so the license and about switches never reach the CliParser switch and may appear
     * anywhere on the line.
     */
    public final void run(String[] args) {
        try {
            CryptoScanCli cli = this;
            String[] argv = args;
            Path licensePath = null;
            String licenseContent = null;
            boolean licenseStatus = false;
            boolean about = false;
            boolean aboutProperties = false;
            List<String> remaining = new ArrayList<>();
            // The space-separated forms consume the following element through requireValue with a
            // pre-incremented index, so the value is skipped by the next iteration.
            for (int i = 0; i < argv.length; ++i) {
                String arg = argv[i];
                if ("--license-file".equals(arg)) {
                    licensePath = Paths.get(ArgumentValidator.requireValue(argv, ++i, arg));
                    continue;
                }
                if (arg.startsWith("--license-file=")) {
                    // 15 is the length of "--license-file=", so "--license-file=/tmp/lic.json"
                    // yields the path "/tmp/lic.json".
                    licensePath = Paths.get(arg.substring(15));
                    continue;
                }
                if ("--license-content".equals(arg)) {
                    licenseContent = ArgumentValidator.requireValue(argv, ++i, arg);
                    continue;
                }
                if (arg.startsWith("--license-content=")) {
                    // 18 is the length of "--license-content=", so everything after the equals
                    // sign, including further '=' characters, becomes the content.
                    licenseContent = arg.substring(18);
                    continue;
                }
                if ("--license-status".equals(arg)) {
                    licenseStatus = true;
                    continue;
                }
                if ("-about".equals(arg) || "--about".equals(arg)) {
                    about = true;
                    continue;
                }
                if ("--about-properties".equals(arg)) {
                    aboutProperties = true;
                    continue;
                }
                // Any other token, including an unknown switch, is kept in its original order for
                // the option parser.
                remaining.add(arg);
            }
            CommandRunSettings settings = new CommandRunSettings(licensePath, licenseContent, licenseStatus, about, aboutProperties, remaining.toArray(new String[0]));
            CliParser parser = cli.cliArgumentParser;
            String[] commandArgs = settings.getArguments();
            // CliOptions is an inner class of CliParser, so it is created through the parser
            // instance and is tied to that parser.
            CliParser.CliOptions options = parser.new CliOptions();
            // Each switch that takes a value advances i past that value, so a value is never read
            // again as a switch.
            for (int i = 0; i < commandArgs.length; ++i) {
                String arg = commandArgs[i];
                switch (arg) {
                    case "--project": 
                    case "-p": {
                        Path projectPathArg = CliParser.pathArgumentAt(commandArgs, ++i, "--project");
                        // A second project path is refused, and so is a project path after any
                        // --file; for example "-p a -p b" and "-f x -p a" both throw.
                        boolean projectPathAlreadyProvided = options.projectPathLocked || options.projectPathProvided || !options.inputPaths.isEmpty();
                        if (projectPathAlreadyProvided) throw new IllegalArgumentException("Project path was provided more than once");
                        options.projectPath = projectPathArg;
                        options.projectPathLocked = true;
                        break;
                    }
                    case "--file": 
                    case "-f": {
                        Path filePath = CliParser.pathArgumentAt(commandArgs, ++i, "--file");
                        // A --file is accepted only while no project path or results path has been
                        // seen, so "-r out.json -f x" throws here; the reverse order is refused by
                        // the --results case.
                        if (!options.projectPathLocked && !options.projectPathProvided && !options.resultsPathProvided) {
                            options.inputPaths.add(filePath);
                            break;
                        }
                        throw new IllegalArgumentException("--file cannot be combined with --project or a positional project path");
                    }
                    case "--language": 
                    case "-l": {
                        // The language is stored lower-cased and only resolved later, during
                        // AlleRio preparation.
                        options.language = CliParser.toLowerRoot(CliParser.argumentAt(commandArgs, ++i, "--language"));
                        break;
                    }
                    // Skip folders are collected raw here and only normalized against the project
                    // root during preparation.
                    case "--skip-folder": {
                        options.addSkipFolder(CliParser.argumentAt(commandArgs, ++i, "--skip-folder"));
                        break;
                    }
                    case "--results": 
                    case "-r": {
                        // Guards the order opposite to the --file case: once any --file was given,
                        // --results is rejected.
                        if (!options.inputPaths.isEmpty()) throw new IllegalArgumentException("--results cannot be combined with --file");
                        options.resultsPath = CliParser.pathArgumentAt(commandArgs, ++i, "--results");
                        options.resultsPathProvided = true;
                        break;
                    }
                    case "--output": 
                    case "-o": {
                        options.outputDirectory = CliParser.pathArgumentAt(commandArgs, ++i, "--output");
                        break;
                    }
                    case "--name": 
                    case "-n": {
                        options.projectName = CliParser.argumentAt(commandArgs, ++i, "--name");
                        break;
                    }
                    case "--version": 
                    case "-v": {
                        options.projectVersion = CliParser.argumentAt(commandArgs, ++i, "--version");
                        break;
                    }
                    case "--allerio-path": {
                        options.alleRioExecutable = CliParser.argumentAt(commandArgs, ++i, "--allerio-path");
                        break;
                    }
                    case "--java-path": {
                        options.javaExecutable = CliParser.argumentAt(commandArgs, ++i, "--java-path");
                        break;
                    }
                    case "--skip-allerio-execution": {
                        // The value is mandatory, so "--skip-allerio-execution" must be followed
                        // by a boolean token that parseBoolean accepts.
                        options.skipAlleRioExecution = CliParser.parseBoolean(CliParser.argumentAt(commandArgs, ++i, "--skip-allerio-execution"), "--skip-allerio-execution");
                        break;
                    }
                    case "--help": 
                    case "-h": {
                        options.helpRequested = true;
                        break;
                    }
                    default: {
                        // Every token not matched above, including positional ones, is handed to
                        // parseArgument along with the options being built.
                        CliParser.parseArgument(arg, options);
                    }
                }
            }
            // Reusing existing results without running AlleRio is allowed only when the parser's
            // developer default is on.
            if (!parser.skipAlleRioDefault && options.skipAlleRioExecution) {
                throw new IllegalArgumentException("--skip-allerio-execution true is available only in developer mode");
            }
            List<Path> inputList;
            // With no --file inputs, the list holds just the project path, or is empty in
            // results-only mode, where --results was given without any project path.
            if (options.inputPaths.isEmpty()) {
                Path singleInput = options.resultsPathProvided && !options.projectPathLocked && !options.projectPathProvided ? null : options.projectPath;
                inputList = singleInput == null ? List.of() : List.of(singleInput);
            } else {
                // Duplicates are dropped before the limit check while order is kept, so six --file
                // flags that name only five distinct paths still pass.
                LinkedHashSet<Path> inputs = new LinkedHashSet<>(options.inputPaths);
                if (inputs.size() > 5) {
                    throw new IllegalArgumentException("At most 5 --file inputs are supported");
                }
                inputList = new ArrayList<>(inputs);
            }
            // projectPath is null in results-only mode; otherwise it is the first --file input or,
            // without files, the project path option. A null value here later routes the run to
            // the results-only branch.
            Path projectPath = options.resultsPathProvided && !options.projectPathLocked && !options.projectPathProvided ? null : (!options.inputPaths.isEmpty() ? inputList.get(0) : options.projectPath);
            Path normalizedOutputDirectory = CliParser.normalizePath(options.outputDirectory);
            // Without --results, AlleRio output goes to
            // <output>/allerio-results/allerio-results.json.
            CommandLineOptions commandLineOptions = new CommandLineOptions(CliParser.normalizePath(projectPath), CliParser.normalizePaths(inputList), CliParser.normalizePath(options.resultsPathProvided ? options.resultsPath : options.outputDirectory.resolve("allerio-results").resolve("allerio-results.json")), normalizedOutputDirectory, options.language, options.projectName, options.projectVersion, options.alleRioExecutable, options.javaExecutable, options.skipFolders, options.helpRequested, options.resultsPathProvided, options.skipAlleRioExecution);
            // Help is handled only after both parsing passes, so a malformed argument still ends
            // with a configuration error even when --help is present, and no license is checked
            // for help.
            if (commandLineOptions.helpRequested) {
                cli.usagePrinter.printUsage();
                return;
            }
            // Built from the settings alone; the same construction is repeated later for the scan
            // authorization request.
            LicenseActivationRequest request = CryptoScanCli.buildActivationRequest(settings);
            if (settings.enabled) {
                ConsoleReporter.printLicense(cli.licenseActivationService.licenseValidationService.validateActivation(Objects.requireNonNull(request, "request is required").licensePath(), request.licenseContent()));
                return;
            }
            // Both the status screen and the dry-run listing are built from one LicenseView; only
            // the output format differs.
            if (settings.quiet || settings.isDryRun()) {
                LicenseView licenseView;
                try {
                    LicenseValidationResult statusResult;
                    LicenseViewMapper formatter = cli.licenseStatusFormatter;
                    LicenseValidationHolder holder = cli.licenseService;
                    LicenseActivationRequest activationRequest = request;
                    Path checkedPath = Objects.requireNonNull(activationRequest, "request is required").licensePath();
                    String checkedContent = activationRequest.licenseContent();
                    Path licenseFile = checkedPath;
                    LicenseGate licenseGate = holder.licenseValidationService;
                    // Without an enforced policy, a development result is used, and neither the
                    // license file nor the usage ledger is read.
                    if (!licenseGate.policy.enforced()) {
                        statusResult = LicenseValidationResult.development();
                    } else {
                        // The verified payload's license id selects the usage record in the
                        // ledger, and the activation is inspected at the gate clock's current
                        // instant.
                        LicensePayload payload = licenseGate.readVerifiedPayload(licenseFile, checkedContent);
                        LicenseUsage usage = new FileLicenseUsageRepository(LicenseGate.resolveLedgerPath(null)).readUsage(payload.licenseId());
                        statusResult = new LicenseValidator().inspectActivation(payload, licenseGate.policy, usage, licenseGate.clock.instant());
                    }
                    LicenseValidationResult statusResult2 = statusResult;
                    // Status text follows a fixed precedence: "Not required" in developer mode,
                    // then "Not activated" when activatedAt is null, otherwise "Active". The
                    // license id is shown only when the result is enforced; otherwise it is an em
                    // dash.
                    licenseView = new LicenseView(formatter.settings.productName, formatter.settings.productVersion, formatter.settings.buildVersion, LicenseViewMapper.orDash(formatter.settings.betaStart), LicenseViewMapper.orDash(formatter.settings.betaEnd), statusResult2.developerMode() ? "Not required" : (statusResult2.activatedAt() == null ? "Not activated" : "Active"), statusResult2.enforced() ? LicenseViewMapper.orDash(statusResult2.licenseId()) : "\u2014", LicenseViewMapper.orDash(statusResult2.activationStartsAt()), LicenseViewMapper.orDash(statusResult2.activationEndsAt()), LicenseViewMapper.orDash(statusResult2.activatedAt()), LicenseViewMapper.orDash(statusResult2.validUntil()), formatter.describeTrialDuration(statusResult2), LicenseViewMapper.formatRatio(statusResult2.repositoriesUsed(), statusResult2.repositoryLimit()), LicenseViewMapper.formatRatio(statusResult2.eligibleFiles(), statusResult2.fileLimit()));
                } catch (LicenseValidationException exception) {
                    // A validation failure does not end the run here; it becomes a view, so the
                    // status screen or listing is still printed.
                    licenseView = cli.licenseStatusFormatter.toLicenseView(exception);
                }
                // The dry-run form prints one escaped key/value line per field in a fixed key
                // order, and then returns without scanning.
                if (settings.isDryRun()) {
                    LicenseView dryRunView = licenseView;
                    // The writer flushes on each println and is not closed, which leaves
                    // System.out open for any later output.
                    PrintWriter writer = new PrintWriter(System.out, true, StandardCharsets.UTF_8);
                    ConsoleReporter.printEscapedLine(writer, "productName", dryRunView.getProductName());
                    ConsoleReporter.printEscapedLine(writer, "version", dryRunView.getProductVersion());
                    ConsoleReporter.printEscapedLine(writer, "build", dryRunView.getLicensee());
                    ConsoleReporter.printEscapedLine(writer, "releaseValidity", ConsoleReporter.formatDateRange(dryRunView.getIssuedAt(), dryRunView.getExpiresAt()));
                    ConsoleReporter.printEscapedLine(writer, "licenseStatus", dryRunView.getStatus());
                    ConsoleReporter.printEscapedLine(writer, "licenseId", dryRunView.getLicenseId());
                    ConsoleReporter.printEscapedLine(writer, "licenseValidUntil", ConsoleReporter.formatDate(dryRunView.getActivatedUntil()));
                    ConsoleReporter.printEscapedLine(writer, "trialPeriod", dryRunView.getTrialDuration());
                    ConsoleReporter.printEscapedLine(writer, "repositoryUsage", dryRunView.getRepositoryUsage());
                    ConsoleReporter.printEscapedLine(writer, "eligibleFileUsage", dryRunView.getFileUsage());
                    ConsoleReporter.printEscapedLine(writer, "activationWindow", ConsoleReporter.describeValidity(dryRunView));
                    ConsoleReporter.printEscapedLine(writer, "activatedOn", ConsoleReporter.formatDate(dryRunView.getActivatedAt()));
                    return;
                }
                LicenseView statusView = licenseView;
                PrintWriter writer = new PrintWriter(System.out, true, StandardCharsets.UTF_8);
                writer.println(statusView.getProductName());
                // The underline matches the title length, so a product name of seven characters
                // gets seven '=' characters.
                writer.println("=".repeat(statusView.getProductName().length()));
                writer.println();
                ConsoleReporter.printRow(writer, "Version", statusView.getProductVersion());
                ConsoleReporter.printRow(writer, "BUILD", statusView.getLicensee());
                ConsoleReporter.printRow(writer, "Release validity", ConsoleReporter.formatDateRange(statusView.getIssuedAt(), statusView.getExpiresAt()));
                writer.println();
                writer.println("LICENSE");
                ConsoleReporter.printRow(writer, "Status", statusView.getStatus());
                ConsoleReporter.printRow(writer, "License ID", statusView.getLicenseId());
                writer.println();
                writer.println("ENTITLEMENT");
                ConsoleReporter.printRow(writer, "License valid until", ConsoleReporter.formatDate(statusView.getActivatedUntil()));
                ConsoleReporter.printRow(writer, "Trial period", statusView.getTrialDuration());
                writer.println();
                ConsoleReporter.printRow(writer, "Repository usage", statusView.getRepositoryUsage());
                ConsoleReporter.printRow(writer, "Eligible file usage", statusView.getFileUsage());
                writer.println();
                writer.println("ACTIVATION");
                ConsoleReporter.printRow(writer, "Activation window", ConsoleReporter.describeValidity(statusView));
                ConsoleReporter.printRow(writer, "Activated on", ConsoleReporter.formatDate(statusView.getActivatedAt()));
                return;
            }
            LicenseContext scanAuth = cli.scanAuthorizer;
            CommandLineOptions commandOptions = commandLineOptions;
            // Carries the project path, scan targets and output directory, so validateScan can
            // judge exactly what is about to be scanned.
            ScanAuthorizationRequest authRequest = new ScanAuthorizationRequest(CryptoScanCli.buildActivationRequest(settings), commandOptions.getProjectPath(), commandOptions.getScanTargetPaths(), commandOptions.getOutputDirectory());
            LicenseValidationResult licenseResult = scanAuth.licenseValidationService.validateScan(Objects.requireNonNull(authRequest, "request is required").activation().licensePath(), authRequest.activation().licenseContent(), authRequest.projectPath(), authRequest.scanTargetPaths(), authRequest.outputDirectory());
            // The license result and the effective configuration are printed before any
            // preparation, so both appear even if preparation fails.
            ConsoleReporter.printLicense(licenseResult);
            cli.consoleReporter.printConfig(commandLineOptions);
            // Stays empty in results-only mode; otherwise it is replaced by the normalized list
            // from the preparation plan and passed on to the report request.
            List<String> skipFolders = List.of();
            // A null input marks results-only mode, and the whole preparation and execution branch
            // is skipped.
            AlleRioPreparationInput input = commandLineOptions.getProjectPath() == null ? null : new AlleRioPreparationInput(commandLineOptions.getProjectPath(), commandLineOptions.getScanTargetPaths(), commandLineOptions.getResultsPath(), commandLineOptions.getOutputDirectory(), commandLineOptions.getLanguage(), commandLineOptions.getAlleRioExecutable(), commandLineOptions.getJavaExecutable(), commandLineOptions.getSkipFolders());
            Path resultsPath;
            if (input == null) {
                // The message tells apart an explicit --results run from a run that simply had no
                // project path.
                ConsoleReporter.printAlleRioSkipped(commandLineOptions.resultsPathProvided ? "results-only mode starts from existing AlleRio JSON" : "no project path was provided");
                resultsPath = commandLineOptions.getResultsPath();
            } else {
                Objects.requireNonNull(input, "input is required");
                // Scan targets are validated before language resolution or directory creation, so
                // a bad target fails without writing anything.
                cli.alleRioPreparer.validateScanTargets(input);
                LanguageResolution resolution;
                // An explicit language always wins. Otherwise detection runs on the project path,
                // and a failed detection falls back to JAVA with a warning that is printed with
                // the preparation view.
                if (input.language() != null && !input.language().isBlank()) {
                    resolution = AlleRioPreparer.resolveLanguage(input.language());
                } else {
                    Optional<SupportedLanguage> detectedLanguage = ProjectLanguageDetector.detectLanguage(input.projectPath());
                    resolution = detectedLanguage.isPresent()
                            ? new LanguageResolution(detectedLanguage.get(), false, true, false, List.of())
                            : new LanguageResolution(SupportedLanguage.JAVA, false, false, true, List.of("Could not auto-detect language; defaulted to 'java'."));
                }
                RuleDirectorySelection selection = cli.alleRioPreparer.ruleDirectoryResolver.selectRules(resolution.language());
                LinkedHashSet<String> normalizedSkipFolders = new LinkedHashSet<>();
                Path projectInput = input.projectPath();
                Path inputParent;
                // The project root is the project path when it is a directory; for a file it is
                // the parent directory, and for a file without a parent it is the file path
                // itself. For example, "/repo/src/A.java" gives "/repo/src".
                Path projectRoot = projectInput != null && Files.isDirectory(projectInput)
                        ? projectInput.toAbsolutePath().normalize()
                        : (inputParent = projectInput.toAbsolutePath().normalize().getParent()) == null
                        ? projectInput.toAbsolutePath().normalize() : inputParent;
                // Each entry becomes a forward-slash path relative to the project root, and blanks
                // and the root itself are dropped. For example, "build\\tmp\\" becomes
                // "build/tmp", and an absolute "/repo/out" under root "/repo" is made relative
                // first. The LinkedHashSet removes repeats while keeping the first-seen order.
                for (String skipFolder : input.skipFolders()) {
                    // Skip folders are kept as forward-slash paths relative to the project root.
                    String normalized;
                    if (skipFolder != null && !skipFolder.isBlank()) {
                        Path folderPath = Path.of(skipFolder.trim());
                        Path relativeFolder = folderPath.isAbsolute() ? AlleRioPreparer.relativeSkipPath(folderPath, projectRoot) : folderPath.normalize();
                        // Validation runs on the relative form, so absolute and relative spellings
                        // of a folder are checked the same way.
                        AlleRioPreparer.validateSkipFolder(relativeFolder, skipFolder);
                        String folderText = relativeFolder.toString().replace('\\', '/');
                        // Leading "./" and trailing "/" are stripped repeatedly, and a result of
                        // "." maps to the empty string, which is then dropped.
                        while (folderText.startsWith("./")) {
                            folderText = folderText.substring(2);
                        }
                        while (folderText.endsWith("/")) {
                            folderText = folderText.substring(0, folderText.length() - 1);
                        }
                        normalized = ".".equals(folderText) ? "" : folderText;
                    } else {
                        normalized = "";
                    }
                    if (!normalized.isBlank()) {
                        normalizedSkipFolders.add(normalized);
                    }
                }
                List<String> skipFolderList = List.copyOf(normalizedSkipFolders);
                // The output directory and the parent of the results file are created up front, so
                // AlleRio and the report writer find them in place.
                ProjectLanguageDetector.createOutputDirectory(input.outputDirectory());
                Path resultsParent = input.resultsPath().getParent();
                if (resultsParent != null) {
                    ProjectLanguageDetector.createOutputDirectory(resultsParent);
                }
                // Language warnings come first, then rule-selection warnings, and the plan carries
                // them in that order to the preparation view.
                List<String> warnings = new ArrayList<>();
                warnings.addAll(resolution.warnings());
                warnings.addAll(selection.warnings());
                AlleRioPreparationPlan plan = new AlleRioPreparationPlan(input.projectPath(), input.scanTargetPaths(), input.resultsPath(), input.outputDirectory(), resolution, selection, input.alleRioExecutable(), input.javaExecutable(), skipFolderList, warnings);
                skipFolders = plan.skipFolders();
                RuleDirectorySelection ruleSelection = plan.ruleDirectorySelection();
                String languageId = plan.languageResolution().language().id();
                LanguageResolution planResolution = plan.languageResolution();
                String languageSource = planResolution.explicit() ? "explicit" : planResolution.detected() ? "auto-detected" : "default";
                // Rule source labels are checked in priority order, and "generic fallback missing"
                // covers every case where neither packaged, language-specific nor found generic
                // rules were selected.
                String ruleSource = ruleSelection.packagedRules() ? "packaged encrypted language rules"
                        : ruleSelection.languageSpecificRulesFound() ? "language-specific"
                        : ruleSelection.genericFallbackUsed() && ruleSelection.genericRulesFound() ? "generic fallback"
                        : "generic fallback missing";
                ConsoleReporter.printAlleRioPreparation(new AlleRioPreparationCliView(languageId, languageSource, ruleSelection.selectedDirectory(), ruleSource, plan.alleRioExecutable(), plan.javaExecutable(), plan.skipFolders(), plan.warnings()));
                // Reuse skips execution and reads the plan's results path, which is
                // <output>/allerio-results/allerio-results.json unless --results was given.
                if (commandLineOptions.isSkipAlleRioExecution()) {
                    ConsoleReporter.printAlleRioReused(plan.resultsPath().toString());
                    resultsPath = plan.resultsPath();
                } else {
                    ConsoleReporter.printAlleRioRunning(new AlleRioExecutionStartCliView(plan.ruleDirectorySelection().selectedDirectory(), plan.resultsPath()));
                    Objects.requireNonNull(plan, "preparationPlan is required");
                    AlleRioPreparationPlan executionPlan = plan;
                    AlleRioLibraryDetectionResult prepassResult = null;
                    // The prepass writes its own results file, then narrows the rule files used by
                    // the main run to the libraries it detected.
                    if (cli.alleRioRunner.libraryPrepassEnabled) {
                        // A prepass detects the crypto libraries in use and narrows the rule files to them.
                        Objects.requireNonNull(plan, "preparationPlan is required");
                        LibraryPrepassRunner prepassRunner = cli.alleRioRunner.libraryPrepass.runner;
                        Objects.requireNonNull(plan, "preparationPlan is required");
                        Path prepassResultsPath = LibraryPrepassRunner.libraryPrepassResultsPath(plan);
                        RawAlleRioReport prepassReport = prepassRunner.scanWithLibraryPrepass(plan, prepassResultsPath);
                        Set<String> detectedLibraries = new LinkedHashSet<>();
                        // Only results flagged postq_library_prepass with a non-blank normalized
                        // detected_library count; the LinkedHashSet keeps each library once, in
                        // first-seen order.
                        for (Iterator<JsonNode> prepassFindings = prepassReport.document().withArray("results").iterator(); prepassFindings.hasNext();) {
                            JsonNode prepassFinding = prepassFindings.next();
                            JsonNode metadata = prepassFinding.path("extra").path("metadata");
                            String library;
                            if (metadata.path("postq_library_prepass").asBoolean(false)
                                    && !(library = LibraryPrepassRunner.normalizeName(metadata.path("detected_library").asText(""))).isBlank()) {
                                detectedLibraries.add(library);
                            }
                        }
                        List<String> detectedLibraryList = List.copyOf(detectedLibraries);
                        SupportedLanguage prepassLanguage = plan.languageResolution().language();
                        RuleDirectorySelection prepassSelection = plan.ruleDirectorySelection();
                        Path ruleDirectory;
                        // The selection is empty when no library was detected, or when a
                        // non-packaged rule directory does not exist. Packaged rules are filtered
                        // from the materializer's listing, and directory rules are chosen by
                        // selectRuleFiles.
                        List<Path> selectedRuleFiles = detectedLibraryList.isEmpty() ? List.of()
                                : prepassSelection.packagedRules() ? LibraryPrepassRunner.filterRuleFiles(prepassRunner.ruleMaterializer.listPackagedRuleFiles(prepassLanguage), prepassLanguage, detectedLibraryList)
                                : !Files.isDirectory(ruleDirectory = prepassSelection.selectedDirectory()) ? List.of()
                                : prepassRunner.selectRuleFiles(ruleDirectory, prepassLanguage, detectedLibraryList);
                        prepassResult = LibraryPrepassRunner.createDetectionResult(prepassResultsPath, detectedLibraryList, selectedRuleFiles, LibraryPrepassRunner.describeFallback(detectedLibraryList, selectedRuleFiles));
                        // The main run uses a copy of the plan that carries the prepass selection,
                        // and describeFallback records how an empty selection was handled.
                        executionPlan = plan.withSelectedRuleFiles(prepassResult.selectedRuleFiles());
                    }
                    AlleRioExecutionResult executionResult;
                    // Packaged rules are handed whole to the scan runner; directory-based rules
                    // get a command assembled here from the selected directory.
                    if (executionPlan.ruleDirectorySelection().packagedRules()) {
                        executionResult = cli.alleRioRunner.scanRunner.run(executionPlan);
                    } else {
                        Path rulesPath = executionPlan.ruleDirectorySelection().selectedDirectory();
                        AlleRioCommandFactory commandBuilder = cli.alleRioRunner.scanRunner.commandBuilder;
                        Objects.requireNonNull(executionPlan, "preparationPlan is required");
                        Objects.requireNonNull(rulesPath, "rulesPath is required");
                        List<Path> ruleFiles = executionPlan.selectedRuleFiles();
                        // An empty selection, such as when the prepass is off or found nothing,
                        // falls back to every rule file collected from the rules directory.
                        List<Path> ruleArguments = ruleFiles.isEmpty() ? AlleRioCommandFactory.collectRuleFiles(rulesPath) : AlleRioCommandFactory.normalizeRuleFiles(ruleFiles);
                        // The same rule list is passed in both rule positions, and the command
                        // runs relative to the process's current working directory, resolved to an
                        // absolute path.
                        AlleRioCommand command = commandBuilder.assembleCommand(executionPlan, ruleArguments, ruleArguments, Path.of("").toAbsolutePath().normalize(), executionPlan.resultsPath());
                        executionResult = cli.alleRioRunner.scanRunner.executor.execute(command);
                    }
                    // The prepass outcome is attached only when a prepass ran, so the execution
                    // view can report detected libraries and the selected rule count.
                    AlleRioExecutionResult finalExecutionResult = prepassResult == null ? executionResult : executionResult.withLibraryPrepass(prepassResult);
                    ConsoleReporter.printAlleRioExecution(new AlleRioExecutionCliView(finalExecutionResult.command().arguments(), finalExecutionResult.command().resultsPath(), finalExecutionResult.command().ruleFiles().size(), finalExecutionResult.exitCode(), finalExecutionResult.successful(), finalExecutionResult.findingsFound(), finalExecutionResult.libraryPrepassDetectedLibraries(), finalExecutionResult.libraryPrepassSelectedRuleFileCount(), finalExecutionResult.stdoutLines(), finalExecutionResult.stderrLines()));
                    if (!finalExecutionResult.successful()) {
                        // A failed AlleRio run exits immediately with code 1 and skips result
                        // parsing and the report.
                        System.exit(1);
                    }
                    // The command's results path is used from here on, so parsing reads the exact
                    // file this run wrote.
                    resultsPath = finalExecutionResult.command().resultsPath();
                }
            }
            // Every branch above assigns resultsPath, so a null here comes only from the options
            // themselves.
            Objects.requireNonNull(resultsPath, "resultsPath is required");
            RawAlleRioReport report = cli.reportReader.report.readReport(resultsPath);
            FindingJsonReader resultParser = cli.rawReportParser.findingReader;
            Objects.requireNonNull(report);
            ArrayList<ParsedAlleRioFinding> findingList = new ArrayList<>();
            JsonNode resultNodes = report.document().get("results");
            // Builds the index of context candidates by file path from the whole report once,
            // before the per-result loop reuses it.
            ReportFindingParser findingIndex = new ReportFindingParser(report.document());
            // Each AlleRio result is turned into one parsed finding. Rejection happens later, in
            // validation.
            for (JsonNode result : resultNodes) {
                ReportFindingParser.ContextKey contextKey;
                // A crypto finding gets a context key only when exactly one candidate on the same
                // path matches it. No match, or two or more matches, give ContextKey.EMPTY.
                if (ReportFindingParser.isCryptoFinding(result)) {
                    ArrayList<ReportFindingParser.ContextKey> matches = new ArrayList<>();
                    for (ReportFindingParser.FindingCandidate candidate : findingIndex.candidatesByPath.getOrDefault(result.path("path").asText(), List.of())) {
                        if (!findingIndex.matchesCandidate(candidate, result)) continue;
                        matches.add(candidate.target);
                    }
                    contextKey = matches.size() == 1 ? matches.get(0) : ReportFindingParser.ContextKey.EMPTY;
                } else {
                    contextKey = ReportFindingParser.ContextKey.EMPTY;
                }
                List<AlleRioContextRelation> contextRelations = findingIndex.contextRelations(result, contextKey);
                JsonNode extra = result.get("extra");
                JsonNode metadata = FindingJsonReader.childNode(extra, "metadata");
                JsonNode metavars = FindingJsonReader.childNode(extra, "metavars");
                // A finding counts as an anti-pattern only when its metadata category is exactly
                // "crypto-agility".
                boolean antiPattern = metadata != null && metadata.has("category")
                        && "crypto-agility".equals(metadata.get("category").asText());
                Map<String, String> abstractContent = new LinkedHashMap<>();
                // Maps each metavariable name to its abstract_content text; metavariables without
                // textual abstract content are left out.
                if (metavars != null && metavars.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = metavars.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        JsonNode content = MetadataExtractor.getChildNode(entry.getValue(), "abstract_content");
                        if (content != null && content.isTextual()) {
                            abstractContent.put(entry.getKey(), content.asText());
                        }
                    }
                }
                // Parameter values come from declared metavariable references, then from plain metadata entries.
                Map<String, String> parameters = new LinkedHashMap<>();
                JsonNode parameterNames = MetadataExtractor.getChildNode(metadata, "parameters");
                // A declared parameter whose metavariable does not resolve is skipped here, and
                // may still receive a value from the plain metadata pass below.
                if (parameterNames != null && metavars != null && parameterNames.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = parameterNames.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        String resolved = MetadataExtractor.resolveVariable(metavars, entry.getValue().asText());
                        if (resolved != null) {
                            parameters.put(entry.getKey(), MetadataExtractor.unquote(resolved));
                        }
                    }
                }
                // Reserved keys and non-text values are skipped. Values starting with "$" are
                // looked up as metavariables, and all other values are taken literally. Because
                // put overwrites, a metadata entry wins over a declared parameter of the same
                // name.
                if (metadata != null && metadata.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = metadata.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        String rawValue;
                        String value;
                        if (!MetadataExtractor.RESERVED_KEYS.contains(entry.getKey()) && entry.getValue().isTextual()
                                && (value = (rawValue = entry.getValue().asText()).startsWith("$")
                                ? MetadataExtractor.getAbstractValue(metavars, rawValue) : rawValue) != null) {
                            parameters.put(entry.getKey(), MetadataExtractor.unquote(value));
                        }
                    }
                }
                // Trace steps are collected in source, intermediate and sink order, each tagged
                // with its role, and every piece of parameter evidence receives the same list.
                ArrayList<ParameterFlowStep> traceSteps = new ArrayList<>();
                JsonNode dataflowTrace = DataflowTraceParser.getField(extra, "dataflow_trace");
                resultParser.dataflowTraceParser.collectFlowSteps(DataflowTraceParser.getField(dataflowTrace, "taint_source"), "SOURCE", traceSteps);
                resultParser.dataflowTraceParser.collectFlowSteps(DataflowTraceParser.getField(dataflowTrace, "intermediate_vars"), "INTERMEDIATE", traceSteps);
                resultParser.dataflowTraceParser.collectFlowSteps(DataflowTraceParser.getField(dataflowTrace, "taint_sink"), "SINK", traceSteps);
                LinkedHashMap<String, ParsedParameterEvidence> parameterEvidence = new LinkedHashMap<>();
                JsonNode declaredParameters = MetadataExtractor.getChildNode(metadata, "parameters");
                // For a "$" reference, the shown value is the metavariable's abstract content, and
                // the parameter counts as bound only if a propagated value exists. The normalized
                // value prefers the parameters map built above.
                if (declaredParameters != null && declaredParameters.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = declaredParameters.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        String reference = entry.getValue().asText();
                        String resolvedValue = reference.startsWith("$") ? MetadataExtractor.getAbstractContent(metavars, reference) : reference;
                        boolean bound = reference.startsWith("$") && MetadataExtractor.getPropagatedValue(metavars, reference) != null;
                        parameterEvidence.put(entry.getKey(),
                                MetadataExtractor.buildEvidence(metadata, entry.getKey(), resolvedValue,
                                        parameters.getOrDefault(entry.getKey(), resolvedValue), bound, traceSteps,
                                        MetadataExtractor.resolveVariable(metavars, entry.getValue().asText())));
                    }
                }
                // Evidence is added only for parameters that have a value but no evidence yet, so
                // declared parameters keep the evidence built for them above.
                if (metadata != null && metadata.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = metadata.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        if (parameters.containsKey(entry.getKey()) && !parameterEvidence.containsKey(entry.getKey())) {
                            String value = parameters.get(entry.getKey());
                            boolean bound = false;
                            if (entry.getValue().isTextual() && entry.getValue().asText().startsWith("$")) {
                                String reference = entry.getValue().asText();
                                value = MetadataExtractor.getAbstractContent(metavars, reference);
                                bound = MetadataExtractor.getPropagatedValue(metavars, reference) != null;
                            }
                            parameterEvidence.put(entry.getKey(),
                                    MetadataExtractor.buildEvidence(metadata, entry.getKey(), value, parameters.get(entry.getKey()), bound,
                                            traceSteps, MetadataExtractor.resolveVariable(metavars, entry.getValue().asText())));
                        }
                    }
                }
                String objectName = parameters.get("object_name");
                // When no object_name parameter is present, the $OBJ metavariable's abstract
                // content stands in as the object name.
                if (FindingJsonReader.isMissing(objectName)) {
                    objectName = abstractContent.get("$OBJ");
                }
                // The rule id, the path and start.line go through the require helpers, while every
                // other field is read with the lenient textField.
                String ruleId = FindingJsonReader.requireTextField(result, "check_id");
                String findingPath = FindingJsonReader.requireTextField(result, "path");
                int line = FindingJsonReader.requireIntField(FindingJsonReader.childNode(result, "start"), "line");
                String codeSnippet = FindingJsonReader.textField(extra, "lines").trim();
                String operation;
                // unified_operation is used as given whenever present; the plain operation field
                // is kept only if CryptoOperation recognizes it, and UNKNOWN is used otherwise.
                if (metadata != null) {
                    String unifiedOperation = FindingJsonReader.textField(metadata, "unified_operation");
                    if (!FindingJsonReader.isMissing(unifiedOperation)) {
                        operation = unifiedOperation;
                    } else {
                        String declaredOperation = FindingJsonReader.textField(metadata, "operation");
                        operation = CryptoOperation.isRecognized(declaredOperation) ? declaredOperation : "UNKNOWN";
                    }
                } else {
                    operation = "UNKNOWN";
                }
                String cryptoConstruct = FindingJsonReader.cryptoConstructName(metadata);
                String findingKind;
                String declaredKind = FindingJsonReader.textField(metadata, "finding_kind");
                if (!FindingJsonReader.isMissing(declaredKind)) {
                    findingKind = declaredKind;
                } else {
                    // Without an explicit kind, the kind is derived from the operation, then the construct.
                    String unifiedOperation = FindingJsonReader.textField(metadata, "unified_operation");
                    String operationName = unifiedOperation;
                    if (FindingJsonReader.isMissing(unifiedOperation)) {
                        operationName = FindingJsonReader.textField(metadata, "operation");
                    }
                    CryptoConstruct construct;
                    // Trace and anti-pattern operation names become the kind directly. Otherwise a
                    // recognized operation gives CRYPTO_OPERATION, then a construct other than
                    // NONE or UNKNOWN gives CRYPTO_CONSTRUCT, then the anti-pattern flag, then
                    // UNKNOWN. When unified_operation is present but not recognized, the operation
                    // field is not consulted for recognition.
                    findingKind = !"PARAMETER_TRACE".equals(operationName) && !"OBJECT_SCOPE_TRACE".equals(operationName)
                            && !"OBJECT_METHOD_TRACE".equals(operationName) && !"ANTI_PATTERN_SIGNAL".equals(operationName)
                            ? !FindingJsonReader.isMissing(unifiedOperation) && CryptoOperation.isRecognized(unifiedOperation)
                            || FindingJsonReader.isMissing(unifiedOperation) && CryptoOperation.isRecognized(operationName) ? "CRYPTO_OPERATION"
                            : (construct = CryptoConstruct.fromText(FindingJsonReader.cryptoConstructName(metadata))) != CryptoConstruct.NONE
                            && construct != CryptoConstruct.UNKNOWN ? "CRYPTO_CONSTRUCT"
                            : antiPattern ? "ANTI_PATTERN_SIGNAL" : "UNKNOWN" : operationName;
                }
                String declaredIntent = FindingJsonReader.textField(metadata, "sub_crypto_intent");
                // The sub_crypto_intent field is preferred, and fips_operation is used only when
                // it is missing.
                String subCryptoIntent = !FindingJsonReader.isMissing(declaredIntent) ? declaredIntent : FindingJsonReader.textField(metadata, "fips_operation");
                String declaredLibrary = FindingJsonReader.textField(metadata, "library");
                String library = FindingJsonReader.isMissing(declaredLibrary) ? "UNKNOWN" : declaredLibrary;
                String riskSignalText = FindingJsonReader.textField(metadata, "risk_signal");
                String confidence = FindingJsonReader.textField(metadata, "confidence");
                // A matched context key overrides both the object name and the scope derived from
                // metadata and metavariables.
                String findingObjectName = contextKey.content.isBlank() ? objectName : contextKey.content;
                String objectScope = contextKey.scopeKey.isBlank() ? FindingJsonReader.scopeLocation(metadata, metavars) : contextKey.scopeKey;
                String objectType = FindingJsonReader.textField(metadata, "object_type");
                AlleRioCatalogEvidence evidence = AlleRioCatalogEvidence.EMPTY.withContextScope(contextKey.toKey())
                        .withContextRelations(contextRelations);
                AlleRioSourceRange range = FindingJsonReader.toSourceRange(result);
                // A finding tied to a context call keeps that call's range only if it encloses the finding.
                JsonNode extraNode = result.path("extra");
                String contextCall = extraNode.path("metadata").path("context_call").asText();
                AlleRioSourceRange contextRange;
                // The attached range is the finding's own range when there is no context_call, or
                // the context call's range when it contains the finding's range, and
                // AlleRioSourceRange.INVALID otherwise.
                findingList.add(new ParsedAlleRioFinding(ruleId, findingPath, line, codeSnippet, operation, cryptoConstruct, findingKind, subCryptoIntent, library, parameters, parameterEvidence, abstractContent, antiPattern, riskSignalText,
                        confidence, findingObjectName, objectScope, objectType,
                        evidence.withSourceRange(contextCall.isBlank() ? range
                                : (contextRange = FindingJsonReader.toSourceRange(extraNode.path("metavars").path(contextCall))).contains(range) ? contextRange
                                : AlleRioSourceRange.INVALID)));
            }
            FindingFilter structureValidator = cli.findingValidator.metavariableRules;
            // The list is copied once, so the validation stages below work on a fixed snapshot of
            // the parsed findings.
            List<ParsedAlleRioFinding> findingsInUse = List.copyOf(Objects.requireNonNull(findingList));
            ArrayList<ParsedAlleRioFinding> structurallyValid = new ArrayList<>();
            ArrayList<RejectedAlleRioFinding> structurallyRejected = new ArrayList<>();
            for (ParsedAlleRioFinding finding : findingsInUse) {
                // A null reason means the finding passed the structural check; any other value is
                // recorded with the rule id as the rejection.
                String rejectionReason = structureValidator.validate(finding);
                if (rejectionReason == null) {
                    structurallyValid.add(finding);
                    continue;
                }
                structurallyRejected.add(new RejectedAlleRioFinding(finding.ruleId(), rejectionReason));
            }
            FindingFilter.ValidationResult structureOutcome = new FindingFilter.ValidationResult(structurallyValid, structurallyRejected);
            ArrayList<ParsedAlleRioFinding> acceptedFindings = new ArrayList<>();
            // Structural rejections come first, then second-stage rejections, each in the order
            // the findings were parsed.
            ArrayList<RejectedAlleRioFinding> rejectedFindings = new ArrayList<>(structureOutcome.rejectedFindings);
            for (ParsedAlleRioFinding finding : structureOutcome.acceptedFindings) {
                RejectedAlleRioFinding rejectedFinding = cli.findingValidator.validateFinding(finding);
                if (rejectedFinding == null) {
                    acceptedFindings.add(finding);
                    continue;
                }
                rejectedFindings.add(rejectedFinding);
            }
            AlleRioValidationResult validationResult = new AlleRioValidationResult(acceptedFindings, rejectedFindings);
            List<ParsedAlleRioFinding> validatedFindings = validationResult.acceptedFindings();
            validatedFindings = List.copyOf(Objects.requireNonNull(validatedFindings));
            ArrayList<CryptoFinding> mapped = new ArrayList<>(validatedFindings.size());
            for (ParsedAlleRioFinding finding : validatedFindings) {
                // Only the ENCRYPT, DECRYPT, KEY_GENERATE, SIGN and VERIFY intents map to matching
                // FIPS operations; every other or unparsable intent becomes FipsOperation.UNKNOWN,
                // and the FIPS purpose is derived from that result.
                FipsOperation fipsOperation;
                ArrayList<RiskSignal> riskSignals = new ArrayList<RiskSignal>();
                // A risk signal that does not parse leaves the list empty rather than adding a
                // null.
                RiskSignal riskSignal = RiskSignal.fromText(finding.riskSignal());
                if (riskSignal != null) {
                    riskSignals.add(riskSignal);
                }
                SubCryptoIntent parsedIntent = SubCryptoIntent.fromText(finding.subCryptoIntent());
                if (parsedIntent != null) {
                    switch (parsedIntent) {
                        case ENCRYPT: {
                            fipsOperation = FipsOperation.ENCRYPT;
                            break;
                        }
                        case DECRYPT: {
                            fipsOperation = FipsOperation.DECRYPT;
                            break;
                        }
                        case KEY_GENERATE: {
                            fipsOperation = FipsOperation.KEY_GENERATE;
                            break;
                        }
                        case SIGN: {
                            fipsOperation = FipsOperation.SIGN;
                            break;
                        }
                        case VERIFY: {
                            fipsOperation = FipsOperation.VERIFY;
                            break;
                        }
                        default: {
                            fipsOperation = FipsOperation.UNKNOWN;
                            break;
                        }
                    }
                } else {
                    fipsOperation = FipsOperation.UNKNOWN;
                }
                String ruleId = finding.ruleId();
                CryptoOperation operation = CryptoOperation.fromText(finding.operation());
                CryptoConstruct cryptoConstruct = CryptoConstruct.fromText(finding.cryptoConstruct());
                FindingKind findingKind = FindingKind.fromText(finding.findingKind());
                FipsPurpose fipsPurpose = FipsPurposeMapper.purposeOf(fipsOperation);
                ConfidenceScore confidenceScore = ConfidenceScore.fromText(finding.confidence());
                String file = finding.file();
                int line = finding.line();
                String codeSnippet = finding.codeSnippet();
                AlleRioCatalogEvidence catalogEvidence = finding.catalogEvidence();
                // Assessment fields start at neutral values (empty lists, QuantumRisk.UNKNOWN,
                // "DEFAULT", false and nulls) and are filled by the later pipeline stages.
                mapped.add(new CryptoFinding(ruleId, operation, cryptoConstruct, findingKind, fipsOperation, fipsPurpose, ParameterEvidenceMapper.toParameterEvidence(finding.parameterEvidence(), finding.library()), file, line, codeSnippet, finding.antiPattern(), riskSignals, confidenceScore, List.of(), QuantumRisk.UNKNOWN, "DEFAULT", false, List.of(), finding.objectName(), finding.objectScope(), finding.objectType(), null, null, null, catalogEvidence));
            }
            List<CryptoFinding> cryptoInUse = mapped;
            CryptoFunctionCandidateBuildService bindingService = cli.ruleBindingFilter.service;
            cryptoInUse = List.copyOf(Objects.requireNonNull(cryptoInUse));
            ArrayList<CryptoFinding> boundFindings = new ArrayList<CryptoFinding>();
            for (CryptoFinding finding : Objects.requireNonNull(cryptoInUse)) {
                // Only kinds that count as reviewable crypto activity go on to binding; the rest
                // leave this path but stay in mapped, which later stages still receive.
                if (!finding.findingKind().isReviewableCryptoActivity()) continue;
                // Falls back to the rule id resolved for the finding's file when the direct id has no binding.
                AlleRioRuleBinding directBinding = bindingService.catalog.binding(finding.ruleId());
                // When the rule id has no direct binding, the id resolved from the rule id and the
                // finding's file is tried instead.
                AlleRioRuleBinding binding = directBinding != null ? directBinding
                        : bindingService.catalog.binding(bindingService.ruleIdResolver.resolveRuleId(finding.ruleId(), finding.file()));
                // Findings with no binding, or with an inactive one, are dropped before merging
                // and assessment.
                if (binding == null || !binding.active()) continue;
                boundFindings.add(CryptoFunctionCandidateBuildService.applyRuleBinding(finding, binding));
            }
            cryptoInUse = List.copyOf(boundFindings);
            // Parameter flows are linked from all mapped findings into the bound ones, and a bound
            // finding with no linked contributions is merged with an empty list.
            Map<CryptoFinding, List<GroupParameterContribution>> mergedEvidence = FindingParameterMerger.linkParameterFlows(cryptoInUse, mapped);
            ArrayList<CryptoFinding> mergedFindings = new ArrayList<CryptoFinding>();
            for (CryptoFinding finding : cryptoInUse) {
                mergedFindings.add(FindingParameterMerger.mergeParameterEvidence(finding, mergedEvidence.getOrDefault(finding, List.of())));
            }
            // In results-only mode the project path passed here is null.
            List<CryptoFinding> resolvedFindings = cli.contextEnricher.resolveFindings(mergedFindings, commandLineOptions.getProjectPath());
            List<CryptoFinding> defaultedFindings = cli.findingAnnotator.applyDefaults(resolvedFindings);
            // Assessment sees both the defaulted bound findings and every mapped finding, so
            // unbound findings can still inform it.
            List<CryptoFinding> assessedFunctions = cli.functionAssessor.assess(new CryptoFunctionAssessmentInput(defaultedFindings, mapped));
            // The order matters: grouping, then finalization, then the group pipeline, then
            // propagation, with each stage taking the previous stage's groups.
            List<CryptoOperationGroup> sourcedGroups = cli.operationGrouper.source.groupOperations(List.copyOf(Objects.requireNonNull(assessedFunctions)));
            List<CryptoOperationGroup> finalizedGroups = cli.operationLinker.finalizeGroups(sourcedGroups);
            List<CryptoOperationGroup> operationGroups = cli.groupPipeline.runPipeline(finalizedGroups);
            CryptoOperationGroupPropagationResult propagated = cli.groupPropagator.propagate(assessedFunctions, operationGroups);
            // The assembled result keeps the raw report, both validation outcomes and all mapped
            // findings next to the final functions and groups.
            ScanResult scanResult = ScanResultAssembler.assemble(new ScanAssemblyInput(report, validationResult, mapped, propagated.finalCryptoFunctions(), propagated.finalOperationGroups()));
            AlleRioResultLoadCliView resultLoadView = ViewMapper.toResultLoadView(resultsPath, scanResult);
            AnalysisReportWriter.printResultLoad(resultLoadView);
            // Statistics are computed from the final crypto functions after propagation, not from
            // the mapped findings.
            AnalysisStatistics statistics = AnalysisStatisticsFactory.summarize(scanResult.cryptoFunctions());
            cli.consoleReporter.printStatistics(ViewMapper.toStatisticsView(statistics));
            cli.consoleReporter.printOperationGroups(ViewMapper.toGroupViews(scanResult.groups()));
            CryptoReviewAnalysis analysis = cli.reviewAnalyzer.buildAnalysis(scanResult, statistics);
            // The report request carries the results path actually read and the normalized skip
            // folders, which are empty in results-only mode.
            ReportAssemblyRequest reportRequest = CryptoScanCli.buildReportRequest(commandLineOptions, resultsPath, scanResult, statistics, analysis, skipFolders);
            ReportGenerationInput reportInput = cli.reportInputBuilder.createInput(reportRequest);
            ReportGenerationResult reportResult = cli.reportGenerator.generate(reportInput);
            cli.consoleReporter.printReport(ViewMapper.toReportView(reportResult));
            return;
        } catch (LicenseValidationException exception) {
            // The error code is printed alongside the message, and the run exits with 3.
            System.err.println("License error [" + exception.errorCode() + "]: " + exception.getMessage());
            System.exit(3);
        } catch (IllegalArgumentException exception) {
            System.err.println("Configuration error: " + exception.getMessage());
            // Usage is printed after the message, so a parsing mistake also shows the valid
            // options.
            this.usagePrinter.printUsage();
            System.exit(2);
        } catch (IllegalStateException exception) {
            System.err.println("Execution error: " + exception.getMessage());
            System.exit(1);
        }
    }

    /**
     * Used for both the activation and the scan authorization, so both checks see the same license
     * path and content from the settings.
     */
    private static LicenseActivationRequest buildActivationRequest(CommandRunSettings settings) {
        return new LicenseActivationRequest(settings.workingDirectory, settings.executablePath);
    }

    /**
     * Output directory, project name and version come from the parsed options; everything else is
     * passed through unchanged.
     */
    private static ReportAssemblyRequest buildReportRequest(CommandLineOptions options, Path resultsPath, ScanResult scanResult, AnalysisStatistics statistics, CryptoReviewAnalysis analysis, List<String> skipFolders) {
        return new ReportAssemblyRequest(scanResult, statistics, analysis, options.outputDirectory, resultsPath, options.projectName, options.projectVersion, skipFolders);
    }
}
