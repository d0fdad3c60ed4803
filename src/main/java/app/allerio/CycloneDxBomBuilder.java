/*
 * Assembles a CycloneDX 1.7 BOM map for one scan. It combines fixed format fields, a serial number
 * and metadata derived from the input, the cryptographic-asset components produced by the mapper,
 * and a dependency graph. The application ref and the serial number are name-based UUIDs, so the
 * same project name and version, or the same scan session id, always produce the same values.
 * Components and dependencies are both built from the scan result's group list, and both use
 * CryptoAssetMapper.bomRef, so each component ref also appears in the dependency graph.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class CycloneDxBomBuilder {

    private final CryptoAssetMapper componentMapper;
    private final String toolVersion;

    public CycloneDxBomBuilder(CryptoAssetMapper componentMapper, String toolVersion) {
        this.componentMapper = componentMapper;
        // The tool version is required; a null value fails at construction instead of appearing
        // later as the tool component's version.
        this.toolVersion = Objects.requireNonNull(toolVersion);
    }

    public Map<String, Object> build(ReportGenerationInput input) {
        String applicationRef = applicationRef(input);
        List<CryptoOperationGroup> groups = input.scanResult().groups();
        Map<String, Object> bom = new LinkedHashMap<>();
        bom.put("$schema", "https://cyclonedx.org/schema/bom-1.7.schema.json");
        bom.put("bomFormat", "CycloneDX");
        bom.put("specVersion", "1.7");
        bom.put("serialNumber", serialNumber(input.scanSessionId()));
        bom.put("version", 1);
        bom.put("metadata", metadataSection(input, applicationRef));
        bom.put("components", componentMapper.toComponents(groups));
        bom.put("dependencies", dependencies(applicationRef, groups));
        return bom;
    }

    private Map<String, Object> metadataSection(ReportGenerationInput input, String applicationRef) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        // The timestamp is the input's generatedAt rendered with its own toString, not the time of
        // this call.
        metadata.put("timestamp", input.generatedAt().toString());
        metadata.put("lifecycles", List.of(Map.of("phase", "discovery")));
        metadata.put("tools", Map.of("components", List.of(toolComponent())));
        metadata.put("component", mainComponent(input, applicationRef));
        metadata.put("properties", List.of(
                property("postq:report:schema-version", "0.5.0"),
                property("postq:scan:session-id", input.scanSessionId())
        ));
        return metadata;
    }

    private Map<String, Object> toolComponent() {
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("type", "application");
        tool.put("bom-ref", "tool:postq-code-scanner");
        tool.put("name", "PostQ Code Scanner");
        tool.put("version", toolVersion);
        return tool;
    }

    private static Map<String, Object> mainComponent(ReportGenerationInput input, String applicationRef) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("type", "application");
        component.put("bom-ref", applicationRef);
        component.put("name", input.projectName());
        // A blank project version leaves the version key out. projectVersion must be non-null
        // because isBlank is called on it.
        if (!input.projectVersion().isBlank()) {
            component.put("version", input.projectVersion());
        }
        return component;
    }

    private List<Map<String, Object>> dependencies(String applicationRef, List<CryptoOperationGroup> groups) {
        // The application depends on every asset in group order, and each asset gets its own entry
        // with an empty dependsOn list; two groups give three dependency entries.
        List<String> componentRefs = groups.stream().map(CryptoAssetMapper::bomRef).toList();
        List<Map<String, Object>> dependencies = new ArrayList<>();
        dependencies.add(Map.of("ref", applicationRef, "dependsOn", componentRefs));
        for (String componentRef : componentRefs) {
            dependencies.add(Map.of("ref", componentRef, "dependsOn", List.of()));
        }
        return dependencies;
    }

    private static Map<String, Object> property(String name, String value) {
        return Map.of("name", name, "value", value);
    }

    private static String applicationRef(ReportGenerationInput input) {
        // The ref is derived from the name and version joined by a colon, so changing either gives
        // a different ref.
        return "application:" + nameUuid(input.projectName() + ":" + input.projectVersion());
    }

    private static String serialNumber(String scanSessionId) {
        return "urn:uuid:" + nameUuid("postq-cbom:" + scanSessionId);
    }

    private static UUID nameUuid(String value) {
        // nameUUIDFromBytes builds a type 3, MD5-based UUID from the UTF-8 bytes, so equal input
        // always yields an equal UUID.
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }
}
