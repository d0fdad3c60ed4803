/*
 * Reads every metavariable validation rule from the H2 reference catalog in sort_order and returns
 * one MetavariableValidationRule per row. The connection, statement and result set share one
 * try-with-resources and are closed in reverse order; an SQLException becomes
 * IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.validation.model.MetavariableValidationRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class H2MetavariableValidationLoader {
    private final ReferenceCatalogDatabase catalog;

    public H2MetavariableValidationLoader(final ReferenceCatalogDatabase catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    public List<MetavariableValidationRule> loadValidationRules() {
        try (Connection connection = this.catalog.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT rule_id, type, metavar, comparison_operator, threshold, min_length, regex "
                             + "FROM metavariable_validation_rule ORDER BY sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            final List<MetavariableValidationRule> result = new ArrayList<>();
            while (resultSet.next()) {
                result.add(new MetavariableValidationRule(
                        resultSet.getString("rule_id"),
                        resultSet.getString("type"),
                        resultSet.getString("metavar"),
                        resultSet.getString("comparison_operator"),
                        getNullableInt(resultSet, "threshold"),
                        getNullableInt(resultSet, "min_length"),
                        resultSet.getString("regex")));
            }
            return result;
        } catch (final SQLException exception) {
            throw new IllegalStateException("Unable to load metavariable validation rules from H2 reference catalog", exception);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell a stored 0
     * from a missing value; absent threshold and min_length values stay null.
     */
    private static Integer getNullableInt(final ResultSet resultSet, final String columnLabel) throws SQLException {
        final var value = resultSet.getInt(columnLabel);
        return resultSet.wasNull() ? null : value;
    }
}
