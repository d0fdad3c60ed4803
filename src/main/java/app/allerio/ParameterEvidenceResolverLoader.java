/*
 * Reads parameter evidence metadata from the reference catalog over one connection and returns it
 * as a ParameterEvidenceResolverCatalog. The parameter semantics linked to each resolver are
 * loaded first, as a map keyed by resolver id, and are attached in memory as the resolver rows are
 * read. Patterns, configuration bindings and runtime boundaries each come from their own query.
 * Each list keeps the order set by its ORDER BY, and any SQLException ends the whole load as an
 * IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ConfigurationSourceBindingMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ExternalRuntimeBoundaryMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidencePatternMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ParameterEvidenceResolverLoader {
    private final ReferenceCatalogDatabase catalog;
    /**
     * Used here only for the lookup from resolver to semantics.
     */
    private final ChildValueReader childValueReader = new ChildValueReader();

    public ParameterEvidenceResolverLoader(ReferenceCatalogDatabase catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    /**
     * Each call opens and closes a new connection and rereads all the tables; nothing is cached
     * between calls.
     */
    public ParameterEvidenceResolverCatalog load() {
        try (Connection connection = catalog.openConnection()) {
            // The query names its columns parent_id and item_value for readChildValues. The inner
            // join leaves out links whose semantic row does not exist.
            Map<Long, List<String>> semantics = childValueReader.readChildValues(connection, """
                    SELECT relation.resolver_id AS parent_id, semantic.display_name AS item_value
                    FROM parameter_evidence_resolver_semantic relation
                    INNER JOIN parameter_semantic semantic ON semantic.id = relation.parameter_semantic_id
                    ORDER BY relation.resolver_id, relation.sort_order
                    """);
            // The arguments are evaluated left to right, so the four queries run one after another
            // on the same connection before it closes.
            return new ParameterEvidenceResolverCatalog(
                    loadResolvers(connection, semantics),
                    loadResolverPatterns(connection),
                    loadBindings(connection),
                    loadBoundaries(connection));
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to load parameter evidence resolver metadata from H2 reference catalog", ex);
        }
    }

    private static List<ParameterEvidenceResolverMetadata> loadResolvers(
            Connection connection,
            Map<Long, List<String>> semantics) throws SQLException {
        // Rows are ordered by priority, then by sort_order within equal priority. A resolver whose
        // language row is missing is dropped by the inner join.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT resolver.id, resolver.resolver_code, language.language_code, resolver.supported_origin,
                       resolver.supported_evidence_source, resolver.priority, resolver.active,
                       resolver.default_confidence, resolver.review_status
                FROM parameter_evidence_resolver resolver
                INNER JOIN catalog_language language ON language.id = resolver.language_id
                ORDER BY resolver.priority, resolver.sort_order
                """);
                ResultSet rows = statement.executeQuery()) {
            List<ParameterEvidenceResolverMetadata> resolvers = new ArrayList<>();
            // The numeric id is read only to look up semantics and is not kept in the metadata. A
            // resolver with no linked semantics gets an empty list, not null.
            while (rows.next()) {
                long id = rows.getLong("id");
                // JDBC returns 0 for a NULL priority, false for a NULL active flag and null for
                // NULL text columns.
                resolvers.add(new ParameterEvidenceResolverMetadata(
                        rows.getString("resolver_code"),
                        rows.getString("language_code"),
                        rows.getString("supported_origin"),
                        rows.getString("supported_evidence_source"),
                        rows.getInt("priority"),
                        rows.getBoolean("active"),
                        rows.getString("default_confidence"),
                        rows.getString("review_status"),
                        semantics.getOrDefault(id, List.of())));
            }
            return resolvers;
        }
    }

    private static List<ParameterEvidencePatternMetadata> loadResolverPatterns(Connection connection) throws SQLException {
        // Ordering by the resolver's priority and sort order, then by pattern order, lines the
        // patterns up with the resolver list. A pattern is left out if its resolver or its sink
        // semantic is missing.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT resolver.resolver_code, pattern.pattern_code, semantic.display_name,
                       pattern.propagation_kind, pattern.confidence, pattern.review_status
                FROM parameter_evidence_pattern pattern
                INNER JOIN parameter_evidence_resolver resolver ON resolver.id = pattern.resolver_id
                INNER JOIN parameter_semantic semantic ON semantic.id = pattern.sink_parameter_semantic_id
                ORDER BY resolver.priority, resolver.sort_order, pattern.sort_order
                """);
                ResultSet rows = statement.executeQuery()) {
            List<ParameterEvidencePatternMetadata> patterns = new ArrayList<>();
            while (rows.next()) {
                // The semantic is carried as its display name, not its id, and the resolver as its
                // resolver_code.
                patterns.add(new ParameterEvidencePatternMetadata(
                        rows.getString("resolver_code"),
                        rows.getString("pattern_code"),
                        rows.getString("display_name"),
                        rows.getString("propagation_kind"),
                        rows.getString("confidence"),
                        rows.getString("review_status")));
            }
            return patterns;
        }
    }

    private static List<ConfigurationSourceBindingMetadata> loadBindings(Connection connection) throws SQLException {
        // All three joins are inner, so each binding must have a language, semantic and resolver
        // row to be returned.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT language.language_code, binding.framework, binding.library,
                       binding.config_file_pattern, binding.property_naming_convention,
                       semantic.display_name, binding.normalization_rule, resolver.resolver_code,
                       binding.active, binding.review_status
                FROM configuration_source_binding binding
                INNER JOIN catalog_language language ON language.id = binding.language_id
                INNER JOIN parameter_semantic semantic ON semantic.id = binding.parameter_semantic_id
                INNER JOIN parameter_evidence_resolver resolver ON resolver.id = binding.resolver_id
                ORDER BY binding.sort_order
                """);
                ResultSet rows = statement.executeQuery()) {
            List<ConfigurationSourceBindingMetadata> bindings = new ArrayList<>();
            while (rows.next()) {
                // The binding refers to its resolver only through resolver_code, the same code the
                // resolver metadata carries.
                bindings.add(new ConfigurationSourceBindingMetadata(
                        rows.getString("language_code"),
                        rows.getString("framework"),
                        rows.getString("library"),
                        rows.getString("config_file_pattern"),
                        rows.getString("property_naming_convention"),
                        rows.getString("display_name"),
                        rows.getString("normalization_rule"),
                        rows.getString("resolver_code"),
                        rows.getBoolean("active"),
                        rows.getString("review_status")));
            }
            return bindings;
        }
    }

    private static List<ExternalRuntimeBoundaryMetadata> loadBoundaries(Connection connection) throws SQLException {
        // Left joins keep a boundary that has no language or no affected semantic.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT boundary.boundary_type, language.language_code, boundary.library,
                       boundary.detection_pattern, semantic.display_name,
                       boundary.manual_review_question, boundary.default_action, boundary.review_status
                FROM external_runtime_boundary boundary
                LEFT JOIN catalog_language language ON language.id = boundary.language_id
                LEFT JOIN parameter_semantic semantic ON semantic.id = boundary.affected_parameter_semantic_id
                ORDER BY boundary.sort_order
                """);
                ResultSet rows = statement.executeQuery()) {
            List<ExternalRuntimeBoundaryMetadata> boundaries = new ArrayList<>();
            while (rows.next()) {
                // Those two optional columns become empty strings through nullToEmpty, while the
                // other text columns keep SQL NULL as null.
                boundaries.add(new ExternalRuntimeBoundaryMetadata(
                        rows.getString("boundary_type"),
                        nullToEmpty(rows.getString("language_code")),
                        rows.getString("library"),
                        rows.getString("detection_pattern"),
                        nullToEmpty(rows.getString("display_name")),
                        rows.getString("manual_review_question"),
                        rows.getString("default_action"),
                        rows.getString("review_status")));
            }
            return boundaries;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
