/*
 * Builds an in-memory AlgorithmReferenceCatalog from the reference database, using one connection
 * per loadCatalog call. Child rows (standards, CWEs, PQC alternatives, family standards, patterns,
 * properties and rule conditions) are read first into maps keyed by parent id. The parent queries
 * then attach each list by id, with an empty list for a parent that has no children. Every map is
 * a LinkedHashMap, so iteration follows each query's ORDER BY. An SQLException anywhere is
 * rethrown as IllegalStateException, so callers never receive a partly built catalog.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmFamilyMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmFamilyPattern;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmFamilyStandard;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmRegistryProperty;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.quantum.model.AlgorithmQuantumRule;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.quantum.model.AlgorithmQuantumRuleCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class AlgorithmCatalogLoader {
    /**
     * Connection factory for the reference catalog; the constructor rejects null, so loadCatalog
     * can use it without a check.
     */
    private final ReferenceCatalogDatabase catalog;
    private final ChildValueReader childValueReader = new ChildValueReader();

    public AlgorithmCatalogLoader(ReferenceCatalogDatabase catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    /**
     * Each call opens a fresh connection and re-reads every table. Try-with-resources closes the
     * connection on both return and failure. Rule conditions are loaded before rules because
     * loadQuantumRules looks them up by rule id while it walks the rule rows.
     */
    public final AlgorithmReferenceCatalog loadCatalog() {
        try (Connection connection = catalog.openConnection()) {
            // Each child query must alias its columns as parent_id and item_value, because
            // ChildValueReader reads those names. Within each algorithm, sort_order fixes the list
            // order.
            Map<Long, List<String>> standards = childValueReader.readChildValues(connection,
                    "SELECT algorithm_id AS parent_id, item_value FROM algorithm_standard ORDER BY algorithm_id, sort_order");
            Map<Long, List<String>> cwes = childValueReader.readChildValues(connection,
                    "SELECT algorithm_id AS parent_id, item_value FROM algorithm_cwe ORDER BY algorithm_id, sort_order");
            Map<Long, List<String>> pqcAlternatives = childValueReader.readChildValues(connection,
                    "SELECT algorithm_id AS parent_id, item_value FROM algorithm_pqc_alternative ORDER BY algorithm_id, sort_order");
            // Java evaluates these arguments left to right, so the queries run in order:
            // algorithms, aliases, rule conditions, rules, then families, all on the same open
            // connection.
            return new AlgorithmReferenceCatalog(
                    loadAlgorithms(connection, standards, cwes, pqcAlternatives),
                    loadAliases(connection),
                    loadQuantumRules(connection, loadQuantumRuleConditions(connection)),
                    loadFamilies(connection));
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to load algorithm metadata from H2 reference catalog", exception);
        }
    }

    /**
     * Family codes are upper-cased with Locale.ROOT before they become keys, so lookups match only
     * when callers upper-case the same way. If two rows upper-case to the same code, the later
     * row's value replaces the earlier one but keeps the earlier position. The INNER JOIN drops
     * any family whose algorithm_id matches no algorithm row.
     */
    private static Map<String, AlgorithmFamilyMetadata> loadFamilies(Connection connection) throws SQLException {
        Map<Long, List<AlgorithmFamilyStandard>> standards = loadFamilyStandards(connection);
        Map<Long, List<AlgorithmFamilyPattern>> patterns = loadFamilyPatterns(connection);
        Map<Long, List<AlgorithmRegistryProperty>> properties = loadFamilyProperties(connection);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT family.id, family.family_code, family.display_name, family.primary_category, algorithm.lookup_key, family.registry_url FROM algorithm_family family INNER JOIN algorithm algorithm ON algorithm.id = family.algorithm_id ORDER BY family.sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            Map<String, AlgorithmFamilyMetadata> families = new LinkedHashMap<>();
            while (resultSet.next()) {
                // The family row id is the join key into the three child maps built above.
                long id = resultSet.getLong("id");
                AlgorithmFamilyMetadata family = new AlgorithmFamilyMetadata(
                        resultSet.getString("family_code"),
                        resultSet.getString("display_name"),
                        resultSet.getString("primary_category"),
                        resultSet.getString("lookup_key"),
                        resultSet.getString("registry_url"),
                        standards.getOrDefault(id, List.of()),
                        patterns.getOrDefault(id, List.of()),
                        properties.getOrDefault(id, List.of()));
                // For example, codes "rsa" and "RSA" both land under the key "RSA".
                families.put(family.familyCode().toUpperCase(Locale.ROOT), family);
            }
            return families;
        }
    }

    /**
     * Groups standard name/URL pairs by family id, ordered by sort_order within each family;
     * families without standards have no entry.
     */
    private static Map<Long, List<AlgorithmFamilyStandard>> loadFamilyStandards(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT family_id AS parent_id, standard_name, standard_url FROM algorithm_family_standard ORDER BY family_id, sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            Map<Long, List<AlgorithmFamilyStandard>> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                values.computeIfAbsent(resultSet.getLong("parent_id"), ignored -> new ArrayList<>())
                        .add(new AlgorithmFamilyStandard(
                                resultSet.getString("standard_name"),
                                resultSet.getString("standard_url")));
            }
            return values;
        }
    }

    /**
     * Same grouping as loadFamilyStandards, but over pattern text and primitive kind.
     */
    private static Map<Long, List<AlgorithmFamilyPattern>> loadFamilyPatterns(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT family_id AS parent_id, pattern_text, primitive_kind FROM algorithm_family_pattern ORDER BY family_id, sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            Map<Long, List<AlgorithmFamilyPattern>> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                values.computeIfAbsent(resultSet.getLong("parent_id"), ignored -> new ArrayList<>())
                        .add(new AlgorithmFamilyPattern(
                                resultSet.getString("pattern_text"),
                                resultSet.getString("primitive_kind")));
            }
            return values;
        }
    }

    /**
     * Only property rows with a family id are read here. Within a family they are ordered by row
     * id, since this query uses no sort_order column.
     */
    private static Map<Long, List<AlgorithmRegistryProperty>> loadFamilyProperties(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT family_id AS parent_id, property_name, property_value, value_type FROM algorithm_property WHERE family_id IS NOT NULL ORDER BY family_id, id");
             ResultSet resultSet = statement.executeQuery()) {
            Map<Long, List<AlgorithmRegistryProperty>> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                values.computeIfAbsent(resultSet.getLong("parent_id"), ignored -> new ArrayList<>())
                        .add(new AlgorithmRegistryProperty(
                                resultSet.getString("property_name"),
                                resultSet.getString("property_value"),
                                resultSet.getString("value_type")));
            }
            return values;
        }
    }

    /**
     * Merges two alias tables. Rows from algorithm_alias get rank 0 and registry aliases get rank
     * 1, and sorting by alias_code then rank puts the direct alias first. For example, if alias
     * "X" maps to A in algorithm_alias and to B in the registry table, the result holds X→A. Among
     * duplicates of the same rank, the query does not fix which row comes first.
     */
    private static Map<String, String> loadAliases(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT alias_code, lookup_key FROM (SELECT alias.alias_code, algorithm.lookup_key, 0 AS source_rank FROM algorithm_alias alias INNER JOIN algorithm algorithm ON algorithm.id = alias.algorithm_id UNION ALL SELECT alias.alias_code, algorithm.lookup_key, 1 AS source_rank FROM algorithm_registry_alias alias INNER JOIN algorithm algorithm ON algorithm.id = alias.algorithm_id) ORDER BY alias_code, source_rank");
             ResultSet resultSet = statement.executeQuery()) {
            Map<String, String> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                // putIfAbsent keeps only the first row seen per alias code, which is what gives
                // rank 0 its precedence.
                values.putIfAbsent(resultSet.getString("alias_code"), resultSet.getString("lookup_key"));
            }
            return values;
        }
    }

    /**
     * Groups conditions by rule id in sort_order order. The sort_order value is also stored on
     * each condition.
     */
    private static Map<Long, List<AlgorithmQuantumRuleCondition>> loadQuantumRuleConditions(Connection connection)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT rule_id AS parent_id, sort_order, parameter_name, comparison_operator, comparison_value FROM algorithm_quantum_rule_condition ORDER BY rule_id, sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            Map<Long, List<AlgorithmQuantumRuleCondition>> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                values.computeIfAbsent(resultSet.getLong("parent_id"), ignored -> new ArrayList<>())
                        .add(new AlgorithmQuantumRuleCondition(
                                resultSet.getInt("sort_order"),
                                resultSet.getString("parameter_name"),
                                resultSet.getString("comparison_operator"),
                                resultSet.getString("comparison_value")));
            }
            return values;
        }
    }

    /**
     * Rules are grouped by the algorithm's lookup_key, with each list in ascending priority order.
     * Inactive rules are kept, with their active flag set to false.
     */
    private static Map<String, List<AlgorithmQuantumRule>> loadQuantumRules(Connection connection,
                                                                              Map<Long, List<AlgorithmQuantumRuleCondition>> conditions)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT rule.id, algorithm.lookup_key, rule.priority, rule.selected_risk, rule.rationale, rule.authoritative_source, rule.active FROM algorithm_quantum_rule rule INNER JOIN algorithm algorithm ON algorithm.id = rule.algorithm_id ORDER BY algorithm.lookup_key, rule.priority");
             ResultSet resultSet = statement.executeQuery()) {
            Map<String, List<AlgorithmQuantumRule>> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                String algorithmName = resultSet.getString("lookup_key");
                // QuantumRisk.valueOf needs selected_risk to match a constant name exactly.
                // Otherwise it throws IllegalArgumentException, which is not an SQLException, so
                // loadCatalog does not wrap it.
                values.computeIfAbsent(algorithmName, ignored -> new ArrayList<>())
                        .add(new AlgorithmQuantumRule(
                                algorithmName,
                                resultSet.getInt("priority"),
                                QuantumRisk.valueOf(resultSet.getString("selected_risk")),
                                resultSet.getString("rationale"),
                                resultSet.getString("authoritative_source"),
                                resultSet.getBoolean("active"),
                                conditions.getOrDefault(resultSet.getLong("id"), List.of())));
            }
            return values;
        }
    }

    /**
     * Keys each algorithm's metadata by lookup_key, in id order; a later row with the same
     * lookup_key replaces the earlier value. Under JDBC, a NULL key size reads as 0 and a NULL
     * deprecated flag reads as false.
     */
    private static Map<String, AlgorithmMetadata> loadAlgorithms(
            Connection connection,
            Map<Long, List<String>> standards,
            Map<Long, List<String>> cwes,
            Map<Long, List<String>> pqcAlternatives) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size, deprecated, deprecation_reason, description, quantum_impact FROM algorithm ORDER BY id");
             ResultSet resultSet = statement.executeQuery()) {
            Map<String, AlgorithmMetadata> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                // The algorithm id joins to the standards, CWE and PQC-alternative maps built by
                // loadCatalog.
                long id = resultSet.getLong("id");
                values.put(resultSet.getString("lookup_key"), new AlgorithmMetadata(
                        resultSet.getString("name"),
                        resultSet.getString("category"),
                        resultSet.getString("quantum_risk"),
                        resultSet.getInt("min_key_size"),
                        resultSet.getInt("recommended_key_size"),
                        resultSet.getBoolean("deprecated"),
                        resultSet.getString("deprecation_reason"),
                        standards.getOrDefault(id, List.of()),
                        cwes.getOrDefault(id, List.of()),
                        resultSet.getString("description"),
                        resultSet.getString("quantum_impact"),
                        pqcAlternatives.getOrDefault(id, List.of())));
            }
            return values;
        }
    }
}
