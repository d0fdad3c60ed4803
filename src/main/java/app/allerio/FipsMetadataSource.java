/*
 * Supplies FIPS source assessment metadata to whatever consumes it.
 */
package app.allerio;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;

public interface FipsMetadataSource {
    FipsSourceAssessmentMetadata fipsMetadata();
}
