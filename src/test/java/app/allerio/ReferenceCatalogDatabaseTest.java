/*
 * Materializes the packaged reference catalog to a database file and checks that each catalog
 * loader reads it. It also checks that every loaded rule binding points at a function of the
 * loaded function catalog, that the FIPS metadata row is present, and that wrong passwords are
 * refused. Each test gets a fresh file before it runs, and the file is deleted afterwards, so no
 * test sees another test's file.
 */
package app.allerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterPolicyRule;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.validation.model.MetavariableValidationRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the packaged reference catalog (built from src/main/catalog/*.sql) the way the application
 * does at start-up, and runs every catalog loader over it.
 */
class ReferenceCatalogDatabaseTest {

    /** The password string the application passes: file password, space, user password. */
    private static final String PASSWORDS = "FILE_PASSWORD_PLACEHOLDER USER_PASSWORD_PLACEHOLDER";

    /**
     * Set anew before each test and deleted after it.
     */
    private Path databaseFile;
    private ReferenceCatalogDatabase referenceCatalogDatabase;

    @BeforeEach
    void materialize() {
        databaseFile = ReferenceCatalogDatabase.materializeCatalog(new ScannerResourceLoader());
        // Each loader below receives this object, never a connection.
        referenceCatalogDatabase = new ReferenceCatalogDatabase(databaseFile, PASSWORDS);
    }

    @AfterEach
    void deleteCopy() throws IOException {
        Files.deleteIfExists(databaseFile);
    }

    @Test
    void everyCatalogLoaderLoadsThePackagedCatalog() {
        // The .mv.db suffix is the file name H2 gives its database files.
        assertTrue(databaseFile.getFileName().toString().endsWith(".mv.db"));
        assertTrue(Files.isRegularFile(databaseFile));

        // The same calls, in the same order, as ScannerServiceApplication.main.
        CryptoFunctionCatalog functionCatalog = new H2CryptoFunctionCatalogLoader(referenceCatalogDatabase)
                .loadCatalog();
        // The rule-binding loader takes the already loaded function catalog, so that catalog has
        // to be loaded first.
        AlleRioRuleBindingCatalog ruleBindingCatalog = new H2AlleRioRuleBindingLoader(
                referenceCatalogDatabase,
                functionCatalog)
                .loadBindingCatalog();
        AlgorithmReferenceCatalog algorithmCatalog = new AlgorithmCatalogLoader(referenceCatalogDatabase)
                .loadCatalog();
        ParameterEvidenceResolverCatalog evidenceResolverCatalog = new ParameterEvidenceResolverLoader(
                referenceCatalogDatabase)
                .load();
        List<MetavariableValidationRule> validationRules =
                new H2MetavariableValidationLoader(referenceCatalogDatabase).loadValidationRules();
        List<ParameterPolicyRule> policyRules =
                new ParameterPolicyRuleLoader(referenceCatalogDatabase).parameterPolicyRules();
        FipsSourceAssessmentMetadata fipsMetadata =
                new H2FipsSourceAssessmentLoader(referenceCatalogDatabase).fipsMetadata();

        // Only non-null maps and lists are checked, not their sizes.
        assertNotNull(functionCatalog.functionsByApiKey());
        assertNotNull(ruleBindingCatalog.bindingsByRuleId());
        assertNotNull(algorithmCatalog.algorithms());
        assertNotNull(evidenceResolverCatalog.resolvers());
        assertNotNull(validationRules);
        assertNotNull(policyRules);
        // Every binding resolves to a function of the loaded function catalog.
        ruleBindingCatalog.bindingsByRuleId().values().forEach(binding ->
                assertEquals(binding.functionMetadata(),
                        functionCatalog.exact(binding.functionMetadata().apiKey()), binding.ruleId()));

        // The fips_source_catalog row id 1 that start-up requires.
        assertEquals("Source-code FIPS 140-3 heuristic review", fipsMetadata.assessmentName());
        // Standard and disclaimer only need to be non-blank; their exact text is not pinned.
        assertFalse(fipsMetadata.standard().isBlank());
        assertFalse(fipsMetadata.disclaimer().isBlank());
    }

    @Test
    void catalogOpensOnlyWithTheRightPasswords() {
        // Same file with a different password string. openConnection is expected to throw
        // SQLException, so close runs only if a connection opens.
        ReferenceCatalogDatabase wrongPasswords = new ReferenceCatalogDatabase(databaseFile, "wrong passwords");
        assertThrows(SQLException.class, () -> wrongPasswords.openConnection().close());
    }
}
