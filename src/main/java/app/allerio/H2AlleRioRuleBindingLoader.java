/*
 * Reads rule bindings and their capture bindings from the reference catalog database and assembles
 * them into an AlleRioRuleBindingCatalog. Both queries run on one connection: capture rows are
 * grouped by rule id first, then each binding row is resolved to its CryptoFunctionMetadata
 * through the injected function catalog and paired with its captures. Every binding must name a
 * function that catalog already holds, so the function catalog has to be loaded before a binding
 * load. Any SQLException surfaces as IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.AlleRioRuleCaptureBinding;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class H2AlleRioRuleBindingLoader {
    private final ReferenceCatalogDatabase catalog;
    /**
     * Supplies the CryptoFunctionMetadata each binding row is resolved to; a row whose api_key it
     * cannot find aborts the whole load.
     */
    private final CryptoFunctionCatalog functionCatalog;

    public H2AlleRioRuleBindingLoader(final ReferenceCatalogDatabase catalog,
            final CryptoFunctionCatalog functionCatalog) {
        this.catalog = Objects.requireNonNull(catalog, "h2ReferenceCatalog is required");
        this.functionCatalog = Objects.requireNonNull(functionCatalog, "cryptoFunctionCatalog is required");
    }

    public AlleRioRuleBindingCatalog loadBindingCatalog() {
        // The one connection serves both queries and is closed when the method exits, including
        // when a query fails.
        try (Connection connection = this.catalog.openConnection()) {
            // Captures are read first so each binding row can be handed its finished capture list
            // as it is read.
            final var capturesByRuleId = loadCaptureBindings(connection);
            return new AlleRioRuleBindingCatalog(loadRuleBindings(connection, capturesByRuleId));
        } catch (final SQLException exception) {
            // The checked SQLException is wrapped as unchecked, so callers get either a complete
            // catalog or an exception, never a partial one.
            throw new IllegalStateException("Unable to load H2 AlleRio rule binding catalog", exception);
        }
    }

    private List<AlleRioRuleBinding> loadRuleBindings(final Connection connection,
            final Map<String, List<AlleRioRuleCaptureBinding>> capturesByRuleId) throws SQLException {
        // The INNER JOIN leaves out any binding whose function_id has no crypto_function row,
        // while the LEFT JOIN keeps bindings without a signature, leaving signature_key and
        // display_signature null.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT binding.rule_id, binding.ruleset_path, binding.binding_status, binding.arity, "
                        + "binding.algorithm_hint, binding.quantum_risk_hint, binding.quantum_risk_rationale, "
                        + "binding.quantum_risk_source, function.api_key, signature.signature_key, "
                        + "signature.display_signature "
                        + "FROM allerio_rule_binding binding "
                        + "INNER JOIN crypto_function function ON function.id = binding.function_id "
                        + "LEFT JOIN crypto_function_signature signature ON signature.id = binding.signature_id "
                        + "ORDER BY binding.rule_id");
             ResultSet resultSet = statement.executeQuery()) {
            final List<AlleRioRuleBinding> result = new ArrayList<>();
            while (resultSet.next()) {
                final var functionApiKey = resultSet.getString("api_key");
                final CryptoFunctionMetadata function = this.functionCatalog.exact(functionApiKey);
                // Fails fast instead of building a binding with a null function.
                if (function == null) {
                    throw new IllegalStateException("Rule binding references unloaded function " + functionApiKey);
                }
                final var ruleId = resultSet.getString("rule_id");
                // getInt would report SQL NULL as 0, so getObject is checked first to keep a
                // missing arity as null rather than an arity of 0.
                final var signatureArity = resultSet.getObject("arity") == null ? null : resultSet.getInt("arity");
                // A rule with no capture rows receives an empty list instead of null.
                result.add(new AlleRioRuleBinding(
                        ruleId,
                        resultSet.getString("ruleset_path"),
                        function,
                        resultSet.getString("signature_key"),
                        resultSet.getString("display_signature"),
                        signatureArity,
                        resultSet.getString("algorithm_hint"),
                        resultSet.getString("quantum_risk_hint"),
                        resultSet.getString("quantum_risk_rationale"),
                        resultSet.getString("quantum_risk_source"),
                        resultSet.getString("binding_status"),
                        capturesByRuleId.getOrDefault(ruleId, List.of())));
            }
            // The result is an unmodifiable list in rule_id order.
            return List.copyOf(result);
        }
    }

    /**
     * Groups capture rows by rule_id; because of the ORDER BY, each rule's list comes out in
     * sort_order, for example rows (R1,2), (R1,1) become R1 -> [1, 2].
     */
    private static Map<String, List<AlleRioRuleCaptureBinding>> loadCaptureBindings(final Connection connection)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT capture.rule_id, capture.sort_order, capture.metavariable, "
                        + "capture.capture_semantic, capture.required "
                        + "FROM allerio_rule_capture_binding capture "
                        + "ORDER BY capture.rule_id, capture.sort_order");
             ResultSet resultSet = statement.executeQuery()) {
            final Map<String, List<AlleRioRuleCaptureBinding>> result = new LinkedHashMap<>();
            while (resultSet.next()) {
                // getBoolean reads a NULL required column as false.
                result.computeIfAbsent(resultSet.getString("rule_id"), ignored -> new ArrayList<>()).add(
                        new AlleRioRuleCaptureBinding(
                                resultSet.getInt("sort_order"),
                                resultSet.getString("metavariable"),
                                resultSet.getString("capture_semantic"),
                                resultSet.getBoolean("required")));
            }
            return result;
        }
    }
}
