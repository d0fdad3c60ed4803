/*
 * Turns each crypto operation group into a CycloneDX cryptographic-asset component map, keeping
 * input order. For every group it derives a bom-ref and a name and collects deduplicated source
 * occurrences. It builds cryptoProperties whose shape depends on the asset type chosen from the
 * group's construct, then appends a flat list of name/value scanner properties. Values come from
 * the group, its assessment, its findings, an inventory map reached through the inventory holder
 * and a metadata map from the properties builder. bomRef is public and static so the BOM builder
 * can emit matching dependency refs.
 */
package app.allerio;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maps crypto operation groups to CycloneDX {@code cryptographic-asset} components.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Map {@link CryptoOperationGroup} → {@code components[]} entry of type
 * {@code cryptographic-asset}</li>
 *   <li>Delegate field derivation to {@link CryptoAssetPropertiesBuilder}</li>
 *   <li>Assemble evidence occurrences from group findings</li>
 *   <li>Derive the bomRef from the group id via {@link #bomRef(CryptoOperationGroup)}</li>
 * </ul>
 *
 * <h3>Per-construct cryptoProperties</h3>
 * <ul>
 *   <li>NONE → {@code assetType=algorithm} + {@code algorithmProperties}</li>
 *   <li>PROTOCOL, JWT → {@code assetType=protocol} + {@code protocolProperties}</li>
 *   <li>CERTIFICATE, PKI → {@code assetType=certificate} + {@code certificateProperties}</li>
 *   <li>any other construct → {@code assetType=related-crypto-material}</li>
 * </ul>
 */
public final class CryptoAssetMapper {

    private static final String CDX_CRYPTOGRAPHIC_ASSET = "cryptographic-asset";

    private final InventoryHolder inventoryServices;
    private final CryptoAssetPropertiesBuilder propertyResolver;

    public CryptoAssetMapper(
            InventoryHolder inventoryServices,
            CryptoAssetPropertiesBuilder propertyResolver
    ) {
        this.inventoryServices = inventoryServices;
        this.propertyResolver = propertyResolver;
    }

    /**
     * Map a list of crypto operation groups to CycloneDX cryptographic-asset
     * components. The list order is preserved.
     */
    public List<Map<String, Object>> toComponents(List<CryptoOperationGroup> groups) {
        List<Map<String, Object>> components = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            Map<String, Object> comp = new LinkedHashMap<>();
            comp.put("type", CDX_CRYPTOGRAPHIC_ASSET);
            comp.put("bom-ref", bomRef(group));
            comp.put("name", assetName(group));

            // evidence.occurrences — deduplicated
            List<Map<String, Object>> occurrences = new ArrayList<>();
            Set<String> seenOccurrences = new LinkedHashSet<>();
            for (CryptoFinding finding : group.findings()) {
                // The key joins file, line and symbol, with a null symbol written as empty text.
                // Two findings at the same file and line with the same symbol, or both without
                // one, therefore yield one occurrence: A.java:12:key seen twice gives one entry.
                // The set only filters; the occurrences list keeps first-seen order.
                String occKey = finding.file() + ":" + finding.line() + ":" + (finding.objectName() == null ? "" : finding.objectName());
                if (!seenOccurrences.add(occKey)) {
                    continue;
                }
                Map<String, Object> occ = new LinkedHashMap<>();
                occ.put("location", finding.file());
                occ.put("line", finding.line());
                // Only a null symbol is left out here; a blank symbol is still written.
                putIfPresent(occ, "symbol", finding.objectName());
                occurrences.add(occ);
            }
            // A group without findings still gets one occurrence, taken from the group's file and
            // start line, so occurrences is never empty. On this path a blank object name is
            // omitted as well.
            if (occurrences.isEmpty()) {
                Map<String, Object> occ = new LinkedHashMap<>();
                occ.put("location", group.file());
                occ.put("line", group.startLine());
                if (group.objectName() != null && !group.objectName().isBlank()) {
                    occ.put("symbol", group.objectName());
                }
                occurrences.add(occ);
            }
            comp.put("evidence", Map.of("occurrences", occurrences));

            // cryptoProperties
            Map<String, Object> cryptoProperties = new LinkedHashMap<>();
            // The asset type selects which branch below adds type-specific subproperties;
            // related-crypto-material adds none.
            String assetType = mapCryptoConstructToAssetType(group.cryptoConstruct());
            cryptoProperties.put("assetType", assetType);
            switch (assetType) {
                case "algorithm" -> {
                    // The inventory map supplies the algorithm fields. primitive,
                    // executionEnvironment and implementationPlatform are always put, wrapped in
                    // valueOrUnknown, while optional keys such as algorithmFamily go through
                    // copyIfPresent.
                    Map<String, Object> inv = inventoryServices.inventoryBuilder.buildFromGroup(group);
                    Map<String, Object> algProps = new LinkedHashMap<>();
                    algProps.put("primitive", CryptoAssetPropertiesBuilder.valueOrUnknown(inv.get("primitive")));
                    CryptoAssetPropertiesBuilder.copyIfPresent(algProps, inv, "algorithmFamily");
                    CryptoAssetPropertiesBuilder.copyIfPresent(algProps, inv, "parameterSetIdentifier");
                    Object primitive = inv.get("primitive");
                    // Mode and padding are written only for the block-cipher, ae and pke
                    // primitives; for any other primitive both keys are absent.
                    boolean hasMode = "block-cipher".equals(primitive)
                            || "ae".equals(primitive)
                            || "pke".equals(primitive);
                    if (hasMode) {
                        algProps.put("mode", CryptoAssetPropertiesBuilder.valueOrUnknown(inv.get("mode")));
                        algProps.put("padding", CryptoAssetPropertiesBuilder.valueOrUnknown(inv.get("padding")));
                    }
                    algProps.put("executionEnvironment", CryptoAssetPropertiesBuilder.valueOrUnknown(inv.get("executionEnvironment")));
                    algProps.put("implementationPlatform", CryptoAssetPropertiesBuilder.valueOrUnknown(inv.get("implementationPlatform")));
                    Object certLevel = inv.get("certificationLevel");
                    List<String> certList;
                    // A non-empty list is converted element by element with toString. A missing
                    // value, a non-list value or an empty list all become the single entry
                    // unknown, so certificationLevel is always a non-empty list. Elements must be
                    // non-null because toString is called on each.
                    if (certLevel instanceof List<?> cl && !cl.isEmpty()) {
                        certList = new ArrayList<>();
                        for (Object o : cl) certList.add(o.toString());
                    } else {
                        certList = List.of("unknown");
                    }
                    algProps.put("certificationLevel", certList);
                    // cryptoFunctions is put as found, so when the inventory map lacks the key the
                    // value written is null.
                    algProps.put("cryptoFunctions", inv.get("cryptoFunctions"));
                    CryptoAssetPropertiesBuilder.copyIfPresent(algProps, inv, "classicalSecurityLevel");
                    CryptoAssetPropertiesBuilder.copyIfPresent(algProps, inv, "nistQuantumSecurityLevel");
                    cryptoProperties.put("algorithmProperties", algProps);
                    // The oid comes from the properties builder's map, not the inventory map, and
                    // is cast to String; a null oid is not written.
                    Map<String, Object> props = propertyResolver.buildFromGroup(group);
                    putIfPresent(cryptoProperties, "oid", (String) props.get("oid"));
                }
                case "protocol" -> {
                    Map<String, Object> protoProps = new LinkedHashMap<>();
                    // The protocol type is matched from the asset name. The version comes from a
                    // traced parameter named version in any letter case and is written only when
                    // non-blank.
                    protoProps.put("type", resolveProtocolType(group));
                    putIfPresent(protoProps, "version", findTracedParameter(group, "version"));
                    cryptoProperties.put("protocolProperties", protoProps);
                }
                case "certificate" -> {
                    Map<String, Object> certProps = new LinkedHashMap<>();
                    // Each certificate field is written only when a traced parameter of that name,
                    // in any case, holds non-blank text. With none present, certificateProperties
                    // is still put, as an empty map.
                    putIfPresent(certProps, "subjectName", findTracedParameter(group, "subjectName"));
                    putIfPresent(certProps, "issuerName", findTracedParameter(group, "issuerName"));
                    putIfPresent(certProps, "certificateFormat", findTracedParameter(group, "certificateFormat"));
                    cryptoProperties.put("certificateProperties", certProps);
                }
                default -> {
                    // related-crypto-material carries no type-specific subproperties
                }
            }
            comp.put("cryptoProperties", cryptoProperties);

            // properties[] — scanner metadata
            List<Map<String, Object>> props = new ArrayList<>();
            // Scanner metadata is a list of name/value pairs in which a name may repeat, as with
            // quantum-risk, risk-signal and cwe below.
            props.add(property("postq:crypto:operation", group.operation().name()));
            // The construct is omitted for NONE, the plain-algorithm case.
            if (group.cryptoConstruct() != CryptoConstruct.NONE) {
                props.add(property("postq:crypto:construct", group.cryptoConstruct().name()));
            }
            // Effective risk: the group assessment's, else the highest finding risk above UNKNOWN
            final QuantumRisk effective = !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                    ? group.groupAssessment().highestQuantumRisk()
                    : group.findings().stream()
                            .map(CryptoFinding::quantumRisk)
                            .reduce(QuantumRisk.UNKNOWN, (highest, risk) -> risk.ordinal() > highest.ordinal() ? risk : highest);
            // When the group assessment equals EMPTY, the reduction starts at UNKNOWN and takes a
            // risk only if its ordinal is strictly higher. A group with no findings therefore
            // reports UNKNOWN, and a finding risk whose ordinal is below UNKNOWN's cannot lower
            // the result.
            props.add(property("postq:crypto:effective-quantum-risk", effective.name()));

            // Quantum vulnerability category fields
            Map<String, Object> assetMeta = propertyResolver.buildFromGroup(group);
            // The properties builder is called again for this metadata map. A null category
            // becomes empty text because property rejects null values.
            props.add(property("postq:crypto:quantum-vulnerability-category", stringValue(assetMeta.get("quantumVulnerabilityCategory"))));
            props.add(property("postq:crypto:quantum-vulnerability-category-label", stringValue(assetMeta.get("quantumVulnerabilityCategoryLabel"))));

            // INVENTORY flattened — primitive, family, parameterSetIdentifier, mode, padding
            for (String key : List.of("primitive", "algorithmFamily", "parameterSetIdentifier", "mode", "padding")) {
                Object v = assetMeta.get(key);
                // Inventory keys with null or blank values are skipped instead of being written
                // empty.
                if (v != null && !v.toString().isBlank()) {
                    props.add(property("postq:crypto:inventory:" + key, v.toString()));
                }
            }
            // missingFields
            for (Object f : (List<?>) assetMeta.get("missingFields")) {
                // assetMeta must hold a List under missingFields. Each entry becomes its own
                // missing-field property, and an empty list adds none.
                props.add(property("postq:crypto:inventory:missing-field", f.toString()));
            }

            // Manual review
            final boolean manualReview = group.groupEvidence().hasConflicts()
                    || group.groupAssessment().manualAssessmentRequired()
                    || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired);
            // Manual review is true when the group evidence has conflicts, when the group
            // assessment requires it, or when any single finding requires it.
            props.add(property("postq:crypto:manual-review-required", Boolean.toString(manualReview)));
            props.add(property("postq:crypto:group-evidence-conflict-count", Integer.toString(group.groupEvidence().conflicts().size())));

            // Distinct quantum risks of the findings
            group.findings().stream()
                    .map(CryptoFinding::quantumRisk)
                    .distinct()
                    .sorted(Comparator.comparingInt(QuantumRisk::ordinal))
                    .forEach((r) -> props.add(property("postq:crypto:quantum-risk", r.name())));
            // Risk signals — merged from group, group assessment and findings
            {
                // Signals are deduplicated by enum name across the group, its assessment and its
                // findings, then sorted alphabetically, so the emitted order does not depend on
                // their source. For example, B, A, B yields A then B.
                LinkedHashSet<String> allSignals = new LinkedHashSet<>();
                group.riskSignals().forEach(s -> allSignals.add(s.name()));
                group.groupAssessment().riskSignals().forEach(s -> allSignals.add(s.name()));
                for (CryptoFinding f : group.findings()) {
                    f.riskSignals().forEach(s -> allSignals.add(s.name()));
                }
                new ArrayList<>(allSignals).stream().sorted().forEach((s) -> props.add(property("postq:crypto:risk-signal", s)));
            }
            // CWEs
            {
                // CWEs from the group assessment and every finding are merged without duplicates
                // and sorted as strings, which is lexical order: CWE-1000 sorts before CWE-327.
                LinkedHashSet<String> allCwes = new LinkedHashSet<>(group.groupAssessment().cwes());
                for (CryptoFinding f : group.findings()) {
                    allCwes.addAll(f.cwes());
                }
                new ArrayList<>(allCwes).stream().sorted().forEach((c) -> props.add(property("postq:crypto:cwe", c)));
            }
            // Catalog signatures
            {
                LinkedHashSet<String> sigs = new LinkedHashSet<>();
                for (CryptoFinding f : group.findings()) {
                    // Null or blank display signatures are dropped before the distinct, sorted
                    // list is emitted.
                    String s = f.catalogEvidence().displaySignature();
                    if (s != null && !s.isBlank()) {
                        sigs.add(s);
                    }
                }
                new ArrayList<>(sigs).stream().sorted().forEach((s) -> props.add(property("postq:crypto:matched-signature", s)));
            }
            // Traced parameters
            for (Map.Entry<String, String> e : group.tracedParameters().entrySet()) {
                // Traced parameters follow the map's own iteration order. A null value is written
                // as empty text, and the key is appended to the property name as is.
                props.add(property("postq:crypto:parameter:" + e.getKey(), stringValue(e.getValue())));
            }
            // FIPS
            {
                // The group assessment's FIPS assessment wins; otherwise the first finding in list
                // order that has one supplies it. With none, no FIPS property is written.
                FipsSourceAssessment fips = group.groupAssessment().fipsSourceAssessment() != null
                        ? group.groupAssessment().fipsSourceAssessment()
                        : group.findings().stream()
                                .map(CryptoFinding::fipsSourceAssessment)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null);
                if (fips != null) {
                    props.add(property("postq:crypto:fips-source-status", fips.status().name()));
                    props.add(property("postq:crypto:fips-source-label", fips.displayLabel()));
                }
            }
            // PQC alternatives
            if (group.groupAssessment().algorithmMetadata() != null) {
                // PQC alternatives are written in natural sort order, and only when the group
                // assessment has algorithm metadata.
                group.groupAssessment().algorithmMetadata().pqcAlternatives().stream().sorted().forEach((alt) -> props.add(property("postq:crypto:pqc-alternative", alt)));
            }
            // Evidence conflicts
            for (CryptoOperationGroupConflict conflict : group.groupEvidence().conflicts()) {
                // One property per conflict, named after its parameter, so two conflicts on the
                // same parameter give two entries with the same name.
                props.add(property("postq:crypto:evidence-conflict:" + conflict.parameterName(), conflict.reason()));
            }
            comp.put("properties", props);

            components.add(comp);
        }
        return components;
    }

    /**
     * Used both for component bom-refs and for the BOM dependency list, so both produce the same
     * ref for a group; group id 42 gives crypto/asset/42.
     */
    public static String bomRef(CryptoOperationGroup group) {
        return "crypto/asset/" + group.groupId();
    }

    private static String mapCryptoConstructToAssetType(CryptoConstruct construct) {
        if (construct == CryptoConstruct.PROTOCOL || construct == CryptoConstruct.JWT) {
            return "protocol";
        }
        if (construct == CryptoConstruct.CERTIFICATE || construct == CryptoConstruct.PKI) {
            return "certificate";
        }
        if (construct == CryptoConstruct.NONE) {
            return "algorithm";
        }
        return "related-crypto-material";
    }

    private static String resolveProtocolType(CryptoOperationGroup group) {
        // Matching is by substring on the upper-cased asset name, checked in a fixed order with
        // the first hit returned. OpenSSH gives ssh, a name containing both IPSEC and IKE gives
        // ipsec, and no match gives other.
        String name = assetName(group).toUpperCase(Locale.ROOT);
        // DTLS is checked before TLS because its name contains "TLS"
        if (name.contains("DTLS")) {
            return "dtls";
        }
        if (name.contains("TLS")) {
            return "tls";
        }
        for (String candidate : List.of("SSH", "IPSEC", "IKE", "SSTP", "WPA", "QUIC")) {
            if (name.contains(candidate)) {
                return candidate.toLowerCase(Locale.ROOT);
            }
        }
        return "other";
    }

    private static String assetName(CryptoOperationGroup group) {
        // The first non-blank traced parameter among algorithm, protocol and certificate names the
        // asset, so a traced Algorithm=AES gives AES. Otherwise the name is the operation's name
        // for NONE and the construct's name for any other construct.
        for (String key : List.of("algorithm", "protocol", "certificate")) {
            String value = findTracedParameter(group, key);
            if (value != null) {
                return value;
            }
        }
        if (group.cryptoConstruct() == CryptoConstruct.NONE) {
            return group.operation().name();
        }
        return group.cryptoConstruct().name();
    }

    private static String findTracedParameter(CryptoOperationGroup group, String name) {
        // Keys match case-insensitively and null or blank values are skipped. With both version
        // and Version present, the first one in the map's iteration order that holds text is
        // returned; null means no usable value.
        return group.tracedParameters().entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue)
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElse(null);
    }

    private static void putIfPresent(Map<String, Object> map, String key, String value) {
        // Only null is filtered; empty or blank strings are still put.
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String stringValue(Object value) {
        // Turns null into empty text so that a value handed to property is not null.
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    private static Map<String, Object> property(String name, String value) {
        // Map.of rejects null values, so every value passed here must be non-null; stringValue is
        // used where a source value can be null.
        return Map.of("name", name, "value", value);
    }
}
