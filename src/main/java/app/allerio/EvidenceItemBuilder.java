/*
 * Builds the sorted, unmodifiable evidence list for one finding under one assessment dimension,
 * each item a small string map with an id and text. A source-location item is always added. The
 * risk and agility dimensions then draw on the given signal items, and other dimensions on the
 * finding's own parameters and catalog algorithm. Conflict entries follow, and for the FIPS
 * dimension the source assessment's basis lines and document reference.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EvidenceItemBuilder {
  final List<Map<String, String>> buildEvidence(String dimensionId, CryptoFinding finding, List<Map<String, String>> signalItems, List<String> conflictingParameters) {
    List<Map<String, String>> evidence = new ArrayList<Map<String, String>>();
    evidence.add(Map.of("id", "source", "text", finding.file() + ":" + finding.line(), "file", finding.file(), "line", Integer.toString(finding.line())));

    // RISK_SIGNALS takes every signal item, while CRYPTO_AGILITY keeps only items whose subtype is
    // ANTI_PATTERN.
    if ("RISK_SIGNALS".equals(dimensionId) || "CRYPTO_AGILITY".equals(dimensionId)) {
      signalItems.forEach(item -> {
        boolean relevant = "RISK_SIGNALS".equals(dimensionId)
            || "ANTI_PATTERN".equals(item.get("subtype"));
        if (relevant) {
          evidence.add(Map.of("id", "signal-" + item.get("code"), "text", item.get("label"), "signalCode", item.get("code")));
        }
      });
    } else {
      finding.parameterEvidence().forEach((String name, ParameterEvidence parameter) -> {
        if (parameter.origin() == ParameterOrigin.RULE_METADATA) {
          return;
        }
        // Lower-casing and removing underscores lets differently styled names match the list
        // below; for example, KEY_SIZE and keySize both become keysize.
        String normalized = name.toLowerCase(Locale.ROOT).replace("_", "");
        boolean relevant = List.of("algorithm", "transformation", "type", "keysize", "keylength", "keylengthbits", "curve", "parameterset", "mode", "padding", "provider", "protocol", "iterations", "iterationcount", "taglengthbits", "taglengthbytes", "opmode").contains(normalized);
        // The quantum dimension drops mode, padding, provider, opmode, iteration and tag-length
        // settings. It keeps algorithm, transformation, type, key size or length, curve, parameter
        // set and protocol.
        if ("QUANTUM_EXPOSURE".equals(dimensionId) && List.of("mode", "padding", "provider", "opmode", "iterations", "iterationcount", "taglengthbits", "taglengthbytes").contains(normalized)) {
          relevant = false;
        }
        if (relevant) {
          evidence.add(Map.of("id", "parameter-" + normalized, "parameterName", name, "text", name + ": " + parameter.value() + " (" + parameter.resolution().name() + ")"));
        }
      });
      if (finding.algorithmMetadata() != null) {
        evidence.add(Map.of("id", "catalog-algorithm", "text", "Assessed algorithm: " + finding.algorithmMetadata().name()));
      }
    }

    conflictingParameters.forEach(name -> evidence.add(Map.of("id", "conflict-" + name, "text", "Unresolved or conflicting evidence: " + name, "parameterName", name)));
    if ("FIPS_SOURCE".equals(dimensionId) && finding.fipsSourceAssessment() != null) {
      FipsSourceAssessment fips = finding.fipsSourceAssessment();
      for (String basis : fips.assessmentBasis()) {
        // The id uses the list size at insertion, so basis ids stay distinct: with four items
        // already present, the first basis becomes fips-basis-4.
        evidence.add(Map.of("id", "fips-basis-" + evidence.size(), "text", basis));
      }
      if (!fips.sourceUrl().isBlank()) {
        evidence.add(Map.of("id", "fips-source", "text", fips.sourceDocument() + " " + fips.sourceSection(), "sourceUrl", fips.sourceUrl()));
      }
    }

    // Sorting by id gives an output order that does not depend on map iteration; ids compare as
    // strings, so fips-basis-10 sorts before fips-basis-4.
    evidence.sort(Comparator.comparing(item -> item.get("id")));
    return List.copyOf(evidence);
  }
}
