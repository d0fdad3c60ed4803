/*
 * Builds the function-metadata section of both report kinds from a finding's matched catalog
 * function and catalog evidence. matchedFunctionMap gives the common part. functionMetadataMap
 * extends it with flat grouping keys for summary records, while FindingReportBuilder adds a nested
 * variant.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the matched catalog function metadata of a {@link CryptoFinding} into report maps.
 */
public final class FunctionMetadataMapper {

	public static Map<String, Object> functionMetadataMap(CryptoFinding finding) {
		Map<String, Object> map = matchedFunctionMap(finding);
		if (finding.functionMetadata() == null) {
			return map;
		}
		map.put("assetType", finding.functionMetadata().grouping().assetType());
		map.put("lifecycleStage", finding.functionMetadata().grouping().lifecycleStage());
		map.put("endsOperationGroup", finding.functionMetadata().grouping().endsOperationGroup());
		return map;
	}

	/**
	 * Package-private so FindingReportBuilder can extend it. With no metadata the map holds only
	 * matched=false.
	 */
	static Map<String, Object> matchedFunctionMap(CryptoFinding finding) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (finding.functionMetadata() == null) {
			map.put("matched", false);
			return map;
		}
		map.put("matched", true);
		map.put("name", finding.functionMetadata().name());
		map.put("matchedSignature", matchedSignature(finding));
		map.put("matchedArity", finding.catalogEvidence().matchedArity());
		return map;
	}

	/**
	 * A blank display signature becomes null, so the report carries no signature rather than a
	 * blank string.
	 */
	private static String matchedSignature(CryptoFinding finding) {
		String displaySignature = finding.catalogEvidence().displaySignature();
		return displaySignature.isBlank() ? null : displaySignature;
	}
}
