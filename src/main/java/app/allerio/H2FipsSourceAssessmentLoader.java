/*
 * Implements FipsMetadataSource by reading the FIPS source-assessment catalog from the H2
 * reference database, opening a new connection on each call. Child rows (validated providers per
 * language policy, violation conditions per rule) are grouped into id-keyed maps first; then the
 * catalog row with id 1, the language policies and the violation rules are read and joined to
 * those maps. A missing catalog row or any SQLException ends the call with IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsLanguagePolicy;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsViolationCondition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsViolationRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class H2FipsSourceAssessmentLoader implements FipsMetadataSource {
    private final ReferenceCatalogDatabase catalog;
    /**
     * Reads the provider rows; the query given to it aliases its columns to parent_id and
     * item_value, and its result is used as a map from policy id to provider names.
     */
    private final ChildValueReader providerLoader = new ChildValueReader();

    public H2FipsSourceAssessmentLoader(final ReferenceCatalogDatabase catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    @Override
    public FipsSourceAssessmentMetadata fipsMetadata() {
        // Each call reopens the connection and reloads everything; nothing is cached between
        // calls.
        try (Connection connection = this.catalog.openConnection()) {
            return loadAssessmentMetadata(connection);
        } catch (final SQLException exception) {
            throw new IllegalStateException("Unable to load FIPS source-assessment metadata from H2 reference catalog", exception);
        }
    }

    private FipsSourceAssessmentMetadata loadAssessmentMetadata(final Connection connection) throws SQLException {
        // Both child maps are built before the catalog row is read, so they are ready when
        // policies and rules are assembled.
        final var providersByPolicyId = this.providerLoader.readChildValues(connection,
                "SELECT policy_id AS parent_id, item_value FROM fips_language_policy_validated_provider ORDER BY policy_id, sort_order");
        final var conditionsByRuleId = loadViolationConditions(connection);
        // Only the row with id 1 is read; any other rows in fips_source_catalog are ignored.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT schema_version, assessment_name, standard, disclaimer FROM fips_source_catalog WHERE id = 1");
             ResultSet resultSet = statement.executeQuery()) {
            // An empty result is treated as a broken catalog rather than producing metadata
            // without header fields.
            if (!resultSet.next()) {
                throw new IllegalStateException("FIPS source-assessment catalog row is missing");
            }
            // Policies and rules are queried on the same connection while the catalog row's result
            // set is still open.
            return new FipsSourceAssessmentMetadata(
                    resultSet.getString("schema_version"),
                    resultSet.getString("assessment_name"),
                    resultSet.getString("standard"),
                    resultSet.getString("disclaimer"),
                    loadLanguagePolicies(connection, providersByPolicyId),
                    loadViolationRules(connection, conditionsByRuleId));
        }
    }

    private static List<FipsLanguagePolicy> loadLanguagePolicies(final Connection connection,
            final Map<Long, List<String>> validatedProvidersByPolicyId) throws SQLException {
        // The INNER JOIN leaves out any policy whose language_id has no catalog_language row; the
        // rest come back in policy sort_order.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT policy.id, language.language_code, policy.support_level, policy.runtime_requirement "
                        + "FROM fips_language_policy policy "
                        + "INNER JOIN catalog_language language ON language.id = policy.language_id "
                        + "ORDER BY policy.sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            final List<FipsLanguagePolicy> result = new ArrayList<>();
            while (resultSet.next()) {
                // The policy id serves only to look up its validated providers; a policy without
                // provider rows gets an empty list.
                final var policyId = resultSet.getLong("id");
                result.add(new FipsLanguagePolicy(
                        resultSet.getString("language_code"),
                        resultSet.getString("support_level"),
                        validatedProvidersByPolicyId.getOrDefault(policyId, List.of()),
                        resultSet.getString("runtime_requirement")));
            }
            return result;
        }
    }

    private static List<FipsViolationRule> loadViolationRules(final Connection connection,
            final Map<Long, List<FipsViolationCondition>> conditionsByRuleId) throws SQLException {
        // The three INNER JOINs mean a rule is left out when its algorithm, operation or purpose
        // row is missing. algorithm.name is aliased to algorithm, and the effective dates are read
        // as strings.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT rule.id, rule.rule_code, rule.title, rule.description, algorithm.name AS algorithm, "
                        + "rule.variant_code, operation.operation_code, purpose.purpose_code, rule.violation_type, "
                        + "rule.severity, rule.effective_from, rule.effective_to, rule.source_document, rule.source_url, "
                        + "rule.source_section, rule.fix_guidance, rule.minimum_evidence_level, rule.rule_status "
                        + "FROM fips_violation_rule rule "
                        + "INNER JOIN algorithm algorithm ON algorithm.id = rule.algorithm_id "
                        + "INNER JOIN fips_operation operation ON operation.id = rule.operation_id "
                        + "INNER JOIN fips_purpose purpose ON purpose.id = rule.purpose_id "
                        + "ORDER BY rule.sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            final List<FipsViolationRule> result = new ArrayList<>();
            while (resultSet.next()) {
                // Conditions are attached by the rule's database id; a rule without condition rows
                // gets an empty list.
                result.add(new FipsViolationRule(
                        resultSet.getString("rule_code"),
                        resultSet.getString("title"),
                        resultSet.getString("description"),
                        resultSet.getString("algorithm"),
                        resultSet.getString("variant_code"),
                        resultSet.getString("operation_code"),
                        resultSet.getString("purpose_code"),
                        resultSet.getString("violation_type"),
                        resultSet.getString("severity"),
                        resultSet.getString("effective_from"),
                        resultSet.getString("effective_to"),
                        resultSet.getString("source_document"),
                        resultSet.getString("source_url"),
                        resultSet.getString("source_section"),
                        resultSet.getString("fix_guidance"),
                        resultSet.getString("minimum_evidence_level"),
                        resultSet.getString("rule_status"),
                        conditionsByRuleId.getOrDefault(resultSet.getLong("id"), List.of())));
            }
            return result;
        }
    }

    /**
     * Groups condition rows by rule_id in sort_order. value_number is read with getBigDecimal,
     * which keeps the exact decimal and yields null for SQL NULL, so each condition can carry a
     * number, a string, or both.
     */
    private static Map<Long, List<FipsViolationCondition>> loadViolationConditions(final Connection connection)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT rule_id, attribute, comparison_operator, value_number, value_string, unit "
                        + "FROM fips_violation_condition ORDER BY rule_id, sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            final Map<Long, List<FipsViolationCondition>> result = new LinkedHashMap<>();
            while (resultSet.next()) {
                result.computeIfAbsent(resultSet.getLong("rule_id"), ignored -> new ArrayList<>()).add(
                        new FipsViolationCondition(
                                resultSet.getString("attribute"),
                                resultSet.getString("comparison_operator"),
                                resultSet.getBigDecimal("value_number"),
                                resultSet.getString("value_string"),
                                resultSet.getString("unit")));
            }
            return result;
        }
    }
}
