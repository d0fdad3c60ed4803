/*
 * Runs one query and groups its item_value strings into lists keyed by the parent_id column; the
 * SQL must expose both column names.
 */
package app.allerio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChildValueReader {
    static Map<Long, List<String>> readChildValues(Connection connection, String sql) throws SQLException {
        Map<Long, List<String>> values = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Rows for the same parent are appended in result order, so the caller's ORDER BY
                // decides list order; parents with no rows get no entry.
                values.computeIfAbsent(resultSet.getLong("parent_id"), ignored -> new ArrayList<>())
                        .add(resultSet.getString("item_value"));
            }
        }
        return values;
    }
}
