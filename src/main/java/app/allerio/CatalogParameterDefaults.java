/*
 * Fills gaps in crypto findings' parameters with reference-catalog defaults, looked up by each
 * finding's catalog signature key. applyDefaults runs fillMissingParameters on each finding in
 * order. That method copies the finding's parameter map and adds a default only where the
 * parameter is absent or MISSING. It rebuilds the finding only when something was added, and the
 * result list is unmodifiable.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.CryptoFunctionParameterDefault;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CatalogParameterDefaults {

    private final CryptoFunctionCatalog catalog;

    public CatalogParameterDefaults(CryptoFunctionCatalog catalog) {
        this.catalog = Objects.requireNonNull(catalog, "catalog is required");
    }

    public List<CryptoFinding> applyDefaults(List<CryptoFinding> findings) {
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            result.add(fillMissingParameters(finding));
        }
        return List.copyOf(result);
    }

    private CryptoFinding fillMissingParameters(CryptoFinding finding) {
        String signatureKey = finding.catalogEvidence().catalogSignatureKey();
        // A finding without a signature key has no catalog defaults to apply, so it is returned as
        // the same instance.
        if (signatureKey.isBlank()) {
            return finding;
        }
        Map<String, ParameterEvidence> merged = new LinkedHashMap<>(finding.parameterEvidence());
        boolean changed = false;
        for (CryptoFunctionParameterDefault defaultParameter : catalog.defaultsForSignature(signatureKey)) {
            // Matching is case-insensitive and keeps the finding's own spelling of the key. For
            // example, a default named KeySize replaces a MISSING entry under keySize instead of
            // adding a second entry.
            String existingKey = findKeyIgnoreCase(merged, defaultParameter.parameterName());
            ParameterEvidence existing = existingKey == null ? null : merged.get(existingKey);
            // Evidence whose resolution is anything other than MISSING is kept, so a catalog
            // default never overrides what the scan found.
            if (existing != null && existing.resolution() != ParameterResolution.MISSING) {
                continue;
            }
            merged.put(existingKey == null ? defaultParameter.parameterName() : existingKey, toEvidence(defaultParameter));
            changed = true;
        }
        if (!changed) {
            return finding;
        }
        // Risk signals are passed through unchanged; only the parameter map differs.
        return finding.withParameterEvidenceAndRiskSignals(merged, finding.riskSignals());
    }

    private static String findKeyIgnoreCase(Map<String, ParameterEvidence> parameters, String parameterName) {
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase(parameterName)) {
                return key;
            }
        }
        return null;
    }

    /**
     * A catalog default has no source expression, flow path or policy assessment, so those are
     * empty. It is marked RESOLVED and carries the catalog's own confidence.
     */
    private static ParameterEvidence toEvidence(CryptoFunctionParameterDefault defaultParameter) {
        return new ParameterEvidence(
                "",
                defaultParameter.effectiveValue(),
                ParameterResolution.RESOLVED,
                defaultParameter.confidence(),
                ParameterOrigin.CATALOG_DEFAULT,
                ParameterEvidenceSource.REFERENCE_CATALOG,
                List.of(),
                List.of()
        );
    }
}
