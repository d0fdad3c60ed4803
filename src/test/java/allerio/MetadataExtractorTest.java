/*
 * Checks that MetadataExtractor.unquote removes one matching pair of outer double or single quotes
 * and leaves text without such a pair unchanged.
 */
package allerio;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetadataExtractorTest {

    @Test
    void unquoteStripsOneMatchingPairOfDoubleOrSingleQuotes() {
        assertEquals("sha1", MetadataExtractor.unquote("\"sha1\""));
        assertEquals("md5", MetadataExtractor.unquote("'md5'"));
        assertEquals("'x'", MetadataExtractor.unquote("\"'x'\""));
        // A lone quote is both the first and the last character but is not a pair, so it stays.
        assertEquals("'", MetadataExtractor.unquote("'"));
        assertEquals("'md5\"", MetadataExtractor.unquote("'md5\""));
        assertEquals("md5", MetadataExtractor.unquote("md5"));
    }
}
