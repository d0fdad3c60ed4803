/*
 * Supplies parameter policy rules from the reference catalog. It first reads three child lists for
 * each policy (parameter names, operation codes and algorithm names), then reads the policy rows
 * and matches the lists to them by policy id. All four queries share one connection, opened for
 * each call. An SQLException becomes an IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterPolicyRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ParameterPolicyRuleLoader implements ParameterPolicySource {
    private final ReferenceCatalogDatabase catalog;
    private final ChildValueReader childValueReader = new ChildValueReader();

    public ParameterPolicyRuleLoader(ReferenceCatalogDatabase catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    @Override
    public List<ParameterPolicyRule> parameterPolicyRules() {
        try (Connection connection = catalog.openConnection()) {
            Map<Long, List<String>> parameterNames = childValueReader.readChildValues(connection, """
                    SELECT policy_id AS parent_id, item_value
                    FROM parameter_policy_parameter_name
                    ORDER BY policy_id, sort_order
                    """);
            // Operation codes are looked up through unified_operation, and the inner join leaves
            // out links to a missing operation.
            Map<Long, List<String>> operationCodes = childValueReader.readChildValues(connection, """
                    SELECT relation.policy_id AS parent_id, operation.operation_code AS item_value
                    FROM parameter_policy_operation relation
                    INNER JOIN unified_operation operation ON operation.id = relation.operation_id
                    ORDER BY relation.policy_id, relation.sort_order
                    """);
            Map<Long, List<String>> algorithmNames = childValueReader.readChildValues(connection, """
                    SELECT policy_id AS parent_id, item_value
                    FROM parameter_policy_algorithm
                    ORDER BY policy_id, sort_order
                    """);
            return buildRules(connection, parameterNames, operationCodes, algorithmNames);
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to load parameter policies from H2 reference catalog", ex);
        }
    }

    /**
     * Rules keep the table's sort_order. A policy with no rows in a child table gets an empty list
     * for that table.
     */
    private static List<ParameterPolicyRule> buildRules(
            Connection connection,
            Map<Long, List<String>> parameterNames,
            Map<Long, List<String>> operationCodes,
            Map<Long, List<String>> algorithmNames) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, rule_id, minimum, expected, message, remediation, risk_signal
                FROM parameter_policy_rule
                ORDER BY sort_order
                """);
                ResultSet rows = statement.executeQuery()) {
            List<ParameterPolicyRule> rules = new ArrayList<>();
            while (rows.next()) {
                // The id serves only as the key into the three maps and is not stored in the rule.
                long policyId = rows.getLong("id");
                // getLong returns 0 when minimum is NULL, so a missing minimum reads the same as
                // an explicit 0. Text columns stay null when NULL.
                rules.add(new ParameterPolicyRule(
                        rows.getString("rule_id"),
                        parameterNames.getOrDefault(policyId, List.of()),
                        operationCodes.getOrDefault(policyId, List.of()),
                        algorithmNames.getOrDefault(policyId, List.of()),
                        rows.getLong("minimum"),
                        rows.getString("expected"),
                        rows.getString("message"),
                        rows.getString("remediation"),
                        rows.getString("risk_signal")));
            }
            return rules;
        }
    }
}
