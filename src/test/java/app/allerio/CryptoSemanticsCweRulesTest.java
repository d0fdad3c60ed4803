/*
 * Checks that a protocol-construct finding carrying a camel-case InsecureSkipVerify parameter is
 * assessed as CWE-295. The parameter is resolved to true from a literal through intra-file data
 * flow.
 */
package app.allerio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CryptoSemanticsCweRulesTest {

    @Test
    void camelCaseSkipVerifyFlagOnAProtocolIsADisabledCertificateCheck() {
        // Value and display text are both true. The evidence is RESOLVED with HIGH confidence from
        // a LITERAL origin, and it has no flow steps.
        ParameterEvidence skip = new ParameterEvidence("true", "true", ParameterResolution.RESOLVED,
                ConfidenceScore.HIGH, ParameterOrigin.LITERAL, ParameterEvidenceSource.INTRAFILE_DATA_FLOW,
                List.of(), List.of());
        // Operation, FIPS fields and quantum risk are all UNKNOWN. The flag sits in the parameter
        // map under its Go-style camel-case name, next to a snippet showing it set on a
        // tls.Config.
        CryptoFinding tlsConfig = new CryptoFinding("rule", CryptoOperation.UNKNOWN, CryptoConstruct.PROTOCOL,
                FindingKind.CRYPTO_OPERATION, FipsOperation.UNKNOWN, FipsPurpose.UNKNOWN,
                Map.of("InsecureSkipVerify", skip), "main.go", 9, "tls.Config{InsecureSkipVerify: true}", false,
                List.of(), ConfidenceScore.HIGH, List.of(), QuantumRisk.UNKNOWN, "DEFAULT", false, List.of(),
                "config", "main@1:1", "tls.Config", null, null, null);

        // The second argument is null. The result may hold several assessments, so the check only
        // asks that one of them has the expected id.
        List<CweAssessment> cwes = new CryptoSemanticsCweRules().assess(tlsConfig, null);

        // The list's text is the failure message, so a miss shows which CWEs were found.
        assertTrue(cwes.stream().anyMatch(cwe -> "CWE-295".equals(cwe.cweId())), cwes.toString());
    }
}
