/*
 * Builds a CryptoFunctionCatalog from the H2 reference database over a single connection. Each
 * per-function detail list (signatures, operations, constructs, languages, attached asset types,
 * owner parameters, context parameters) is fetched with its own bulk query into a map keyed by
 * function id, and the main function query then stitches those maps into CryptoFunctionMetadata
 * rows. Parameter definitions are keyed by API key, while ACTIVE apply-when-missing defaults are
 * keyed by signature key and also regrouped by catalog API key. A duplicate API key or any
 * SQLException aborts the load with IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.CryptoFunctionParameterDefault;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.CryptoFunctionParameterDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Loads crypto-function catalog rows from the H2 reference database into Java domain models.
 */
public final class H2CryptoFunctionCatalogLoader {
    /**
     * Source of connections; one is opened per loadCatalog call and closed before it returns.
     */
    private final ReferenceCatalogDatabase catalog;

    public H2CryptoFunctionCatalogLoader(final ReferenceCatalogDatabase catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    /**
     * Aggregates all function-detail rows with one bulk query per detail type.
     */
    public CryptoFunctionCatalog loadCatalog() {
        // Every query below shares this connection, and it is closed even when a query throws.
        try (Connection connection = this.catalog.openConnection()) {
            // queryItemsByFunction expects the columns function_id and item_value, so each detail
            // query aliases its value column to item_value and orders by function id then
            // sort_order, which fixes the order of each function's list.
            final var signaturesByFunctionId = queryItemsByFunction(connection,
                    "SELECT function_id, display_signature AS item_value FROM crypto_function_signature ORDER BY function_id, sort_order");
            // Operations, constructs and languages are stored as link rows, so each query joins to
            // its lookup table to return the code instead of the numeric id.
            final var operationsByFunctionId = queryItemsByFunction(connection,
                    "SELECT relation.function_id, operation.operation_code AS item_value "
                            + "FROM crypto_function_operation relation "
                            + "INNER JOIN unified_operation operation ON operation.id = relation.operation_id "
                            + "ORDER BY relation.function_id, relation.sort_order");
            final var constructsByFunctionId = queryItemsByFunction(connection,
                    "SELECT relation.function_id, construct.construct_code AS item_value "
                            + "FROM crypto_function_construct relation "
                            + "INNER JOIN crypto_construct construct ON construct.id = relation.construct_id "
                            + "ORDER BY relation.function_id, relation.sort_order");
            final var languagesByFunctionId = queryItemsByFunction(connection,
                    "SELECT relation.function_id, language.language_code AS item_value "
                            + "FROM crypto_function_language relation "
                            + "INNER JOIN catalog_language language ON language.id = relation.language_id "
                            + "ORDER BY relation.function_id, relation.sort_order");
            // Attached asset types and owner parameters hang off grouping profiles, so the query
            // joins through the profile to reach function_id; unlike the main query it does not
            // restrict to the 'primary' profile, so items of every profile of a function end up in
            // the same list.
            final var attachedAssetTypesByFunctionId = queryItemsByFunction(connection,
                    "SELECT profile.function_id, asset.asset_type AS item_value "
                            + "FROM crypto_function_group_attach_asset asset "
                            + "INNER JOIN crypto_function_grouping_profile profile "
                            + "ON profile.id = asset.grouping_profile_id "
                            + "ORDER BY profile.function_id, asset.sort_order");
            final var ownerParametersByFunctionId = queryItemsByFunction(connection,
                    "SELECT profile.function_id, owner.parameter_name AS item_value "
                            + "FROM crypto_function_group_owner_parameter owner "
                            + "INNER JOIN crypto_function_grouping_profile profile "
                            + "ON profile.id = owner.grouping_profile_id "
                            + "ORDER BY profile.function_id, owner.sort_order");
            // Context parameters need a name-to-lifetime map per function rather than a flat list,
            // so they use a dedicated loader.
            final var contextParametersByFunctionId = loadContextParameters(connection);
            // The detail maps must all be filled before this call, since the main query reads them
            // while it builds each function.
            final var functionMetadata = loadFunctionMetadata(
                    connection,
                    signaturesByFunctionId,
                    operationsByFunctionId,
                    constructsByFunctionId,
                    languagesByFunctionId,
                    attachedAssetTypesByFunctionId,
                    ownerParametersByFunctionId,
                    contextParametersByFunctionId);
            // Defaults are loaded once and used twice: regrouped by catalog API key and passed on
            // as loaded, keyed by signature key.
            final var parameterDefaultsByApiKey = loadParameterDefaults(connection);
            return new CryptoFunctionCatalog(
                    indexByApiKey(functionMetadata),
                    loadParameterDefinitions(connection),
                    groupDefaultsByCatalogKey(parameterDefaultsByApiKey),
                    parameterDefaultsByApiKey);
        } catch (final SQLException exception) {
            // Wraps the checked SQLException so callers receive either a full catalog or an
            // exception.
            throw new IllegalStateException("Unable to load H2 crypto function catalog", exception);
        }
    }

    /**
     * Builds one CryptoFunctionMetadata per crypto_function row in cf.sort_order, filling list
     * fields from the id-keyed maps and grouping fields from the function's 'primary' grouping
     * profile when one exists.
     */
    private static List<CryptoFunctionMetadata> loadFunctionMetadata(final Connection connection,
            final Map<Long, List<String>> signaturesByFunctionId,
            final Map<Long, List<String>> operationsByFunctionId,
            final Map<Long, List<String>> constructsByFunctionId,
            final Map<Long, List<String>> languagesByFunctionId,
            final Map<Long, List<String>> attachedAssetTypesByFunctionId,
            final Map<Long, List<String>> ownerParametersByFunctionId,
            final Map<Long, Map<String, String>> contextParametersByFunctionId)
            throws SQLException {
        // COALESCE lets the 'primary' profile override asset type, lifecycle stage and
        // ends_operation_group; with no such profile the LEFT JOIN yields nulls, so the function's
        // own columns are used and the profile-only columns fall back to 'ROOT', '', FALSE and
        // 'NONE'. If a function had two 'primary' profiles its row would repeat and indexByApiKey
        // would reject the duplicate key.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT cf.id, cf.api_key, cf.declared_language, cf.library, cf.name, "
                        + "COALESCE(profile.asset_type, cf.asset_type) AS asset_type, "
                        + "COALESCE(profile.lifecycle_stage, cf.lifecycle_stage) AS lifecycle_stage, "
                        + "COALESCE(profile.ends_operation_group, cf.ends_operation_group) AS ends_operation_group, "
                        + "COALESCE(profile.group_role, 'ROOT') AS group_role, "
                        + "COALESCE(profile.operation_discriminator_parameter, '') AS operation_discriminator_parameter, "
                        + "COALESCE(profile.terminal_when_no_later_terminal, FALSE) AS terminal_when_no_later_terminal, "
                        + "COALESCE(profile.state_reset_behavior, 'NONE') AS state_reset_behavior, "
                        + "COALESCE(profile.context_action, 'NONE') AS context_action "
                        + "FROM crypto_function cf "
                        + "LEFT JOIN crypto_function_grouping_profile profile "
                        + "ON profile.function_id = cf.id AND profile.profile_code = 'primary' "
                        + "ORDER BY cf.sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            final List<CryptoFunctionMetadata> functions = new ArrayList<>();
            while (resultSet.next()) {
                // The id serves only as the key into the detail maps; it is not stored in the
                // metadata.
                final var functionId = resultSet.getLong("id");
                // Functions with no detail rows get empty lists and an empty context map, never
                // null.
                functions.add(new CryptoFunctionMetadata(
                        resultSet.getString("api_key"),
                        resultSet.getString("declared_language"),
                        resultSet.getString("library"),
                        resultSet.getString("name"),
                        getItemsOrEmpty(signaturesByFunctionId, functionId),
                        new CryptoFunctionGroupingMetadata(
                                resultSet.getString("asset_type"),
                                resultSet.getString("lifecycle_stage"),
                                resultSet.getBoolean("ends_operation_group"),
                                resultSet.getString("group_role"),
                                getItemsOrEmpty(attachedAssetTypesByFunctionId, functionId),
                                getItemsOrEmpty(ownerParametersByFunctionId, functionId),
                                resultSet.getString("operation_discriminator_parameter"),
                                resultSet.getBoolean("terminal_when_no_later_terminal"),
                                resultSet.getString("state_reset_behavior"),
                                new CryptoContextLifecycleMetadata(
                                        resultSet.getString("context_action"),
                                        contextParametersByFunctionId.getOrDefault(functionId, Map.of()))),
                        getItemsOrEmpty(operationsByFunctionId, functionId),
                        getItemsOrEmpty(constructsByFunctionId, functionId),
                        getItemsOrEmpty(languagesByFunctionId, functionId)));
            }
            // Returned as an unmodifiable list kept in cf.sort_order.
            return List.copyOf(functions);
        }
    }

    /**
     * Groups any two-column query into lists per function: the first row for an id starts a list
     * and later rows append to it, so list order follows the query's ORDER BY. Functions without
     * rows are absent from the map and are read as empty through getItemsOrEmpty.
     */
    private static Map<Long, List<String>> queryItemsByFunction(final Connection connection, final String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            final Map<Long, List<String>> itemsByFunctionId = new LinkedHashMap<>();
            // getLong reads a NULL function_id as 0, so such rows would be grouped under id 0.
            while (resultSet.next()) {
                itemsByFunctionId
                        .computeIfAbsent(resultSet.getLong("function_id"), functionId -> new ArrayList<>())
                        .add(resultSet.getString("item_value"));
            }
            return itemsByFunctionId;
        }
    }

    /**
     * Maps each function id to an insertion-ordered parameter name -> lifetime map, ordered by
     * function then sort_order. A name repeated within one function keeps its first position but
     * takes the later row's lifetime, because put replaces the value.
     */
    private static Map<Long, Map<String, String>> loadContextParameters(final Connection connection) throws SQLException {
        final String sql = "SELECT p.function_id, c.parameter_name, c.lifetime "
                + "FROM crypto_function_context_parameter c "
                + "JOIN crypto_function_grouping_profile p ON p.id = c.grouping_profile_id "
                + "ORDER BY p.function_id, c.sort_order";
        final Map<Long, Map<String, String>> contextParametersByFunctionId = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                contextParametersByFunctionId
                        .computeIfAbsent(resultSet.getLong("function_id"), functionId -> new LinkedHashMap<>())
                        .put(resultSet.getString("parameter_name"), resultSet.getString("lifetime"));
            }
        }
        return contextParametersByFunctionId;
    }

    /**
     * Groups parameter definitions by API key instead of function id, so the catalog can look them
     * up by the same key it uses for functions.
     */
    private static Map<String, List<CryptoFunctionParameterDefinition>> loadParameterDefinitions(final Connection connection)
            throws SQLException {
        final String sql = "SELECT definition.function_id, function.api_key, definition.sort_order, "
                + "definition.semantic_name, definition.value_type, definition.description "
                + "FROM crypto_function_parameter_definition definition "
                + "INNER JOIN crypto_function function ON function.id = definition.function_id "
                + "ORDER BY definition.function_id, definition.sort_order";
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            final Map<String, List<CryptoFunctionParameterDefinition>> result = new LinkedHashMap<>();
            while (resultSet.next()) {
                final var functionKey = resultSet.getString("api_key");
                // Each definition also carries its own API key, so it remains identifiable once
                // taken out of the map.
                result.computeIfAbsent(functionKey, ignored -> new ArrayList<>()).add(
                        new CryptoFunctionParameterDefinition(
                                functionKey,
                                resultSet.getInt("sort_order"),
                                resultSet.getString("semantic_name"),
                                resultSet.getString("value_type"),
                                resultSet.getString("description")));
            }
            return result;
        }
    }

    /**
     * Loads only ACTIVE defaults that may be applied when omitted, keyed by signature key.
     */
    private static Map<String, List<CryptoFunctionParameterDefault>> loadParameterDefaults(final Connection connection)
            throws SQLException {
        // Only defaults marked ACTIVE with resolution policy APPLY_WHEN_MISSING are read. The LEFT
        // JOIN on algorithm keeps defaults without an algorithm, leaving algorithm_lookup_key
        // null, and rationale is exposed as authoritative_source. Sorting by function, parameter
        // order and then priority puts the defaults for one parameter in ascending priority within
        // each list.
        final String sql = "SELECT function.id AS function_id, function.api_key, definition.semantic_name, "
                + "signature.signature_key, default_value.default_value, algorithm.lookup_key AS algorithm_lookup_key, "
                + "default_value.confidence, default_value.rationale AS authoritative_source "
                + "FROM crypto_function_parameter_default default_value "
                + "INNER JOIN crypto_function_signature_parameter signature_parameter "
                + "ON signature_parameter.id = default_value.signature_parameter_id "
                + "INNER JOIN crypto_function_signature signature ON signature.id = signature_parameter.signature_id "
                + "INNER JOIN crypto_function function ON function.id = signature.function_id "
                + "INNER JOIN crypto_function_parameter_definition definition "
                + "ON definition.id = signature_parameter.parameter_definition_id "
                + "LEFT JOIN algorithm ON algorithm.id = default_value.algorithm_id "
                + "WHERE default_value.applicability = 'ACTIVE' "
                + "AND default_value.resolution_policy = 'APPLY_WHEN_MISSING' "
                + "ORDER BY function.id, definition.sort_order, default_value.priority";
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            final Map<String, List<CryptoFunctionParameterDefault>> result = new LinkedHashMap<>();
            while (resultSet.next()) {
                // The key is the signature, so a function with several signatures spreads its
                // defaults over several entries.
                final var defaultSignatureKey = resultSet.getString("signature_key");
                result.computeIfAbsent(defaultSignatureKey, ignored -> new ArrayList<>()).add(
                        new CryptoFunctionParameterDefault(
                                resultSet.getString("api_key"),
                                defaultSignatureKey,
                                resultSet.getString("semantic_name"),
                                resultSet.getString("default_value"),
                                resultSet.getString("algorithm_lookup_key"),
                                ConfidenceScore.fromText(resultSet.getString("confidence")),
                                resultSet.getString("authoritative_source")));
            }
            return result;
        }
    }

    /**
     * Regroups the signature-keyed defaults by the catalog API key of each default.
     */
    private static Map<String, List<CryptoFunctionParameterDefault>> groupDefaultsByCatalogKey(
            final Map<String, List<CryptoFunctionParameterDefault>> defaultsBySignatureKey) {
        // Order follows the signature map: signatures in first-seen order, each list in its own
        // order. For example, defaults under signature A and signature B that both belong to API
        // key K end up in one list for K, with A's entries first.
        final Map<String, List<CryptoFunctionParameterDefault>> result = new LinkedHashMap<>();
        defaultsBySignatureKey.values().forEach(defaults -> defaults.forEach(parameterDefault ->
                result.computeIfAbsent(parameterDefault.catalogApiKey(), ignored -> new ArrayList<>()).add(parameterDefault)));
        return result;
    }

    /**
     * Indexes functions by API key in load order; duplicates are refused instead of letting a
     * later row silently replace an earlier one.
     */
    private static Map<String, CryptoFunctionMetadata> indexByApiKey(final List<CryptoFunctionMetadata> functionMetadata) {
        final Map<String, CryptoFunctionMetadata> result = new LinkedHashMap<>();
        functionMetadata.forEach(metadata -> {
            // put returns the previous value, so a non-null result means this API key has already
            // been loaded.
            if (result.put(metadata.apiKey(), metadata) != null) {
                throw new IllegalStateException("Duplicate catalog API key loaded: " + metadata.apiKey());
            }
        });
        return result;
    }

    /**
     * Turns a missing function id into an immutable empty list so callers never see null.
     */
    private static <T> List<T> getItemsOrEmpty(final Map<Long, List<T>> itemsByFunctionId, final long functionId) {
        return itemsByFunctionId.getOrDefault(functionId, List.of());
    }
}
