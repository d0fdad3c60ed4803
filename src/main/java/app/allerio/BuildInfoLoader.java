/*
 * Reads the classpath resource postq-build-info.properties and turns it into a BuildInfo. Every
 * failure (a missing resource, a missing or blank required key, an unparseable number or an I/O
 * error) surfaces as IllegalStateException.
 */
package app.allerio;

import java.io.InputStream;
import java.util.Properties;

public final class BuildInfoLoader {

    public static BuildInfo load() {
        Properties props = new Properties();
        // The leading slash resolves the name from the classpath root rather than relative to this
        // class's package.
        try (InputStream buildInfo = BuildInfoLoader.class.getResourceAsStream("/postq-build-info.properties")) {
            if (buildInfo == null) {
                throw new IllegalStateException("Packaged build information is missing.");
            }
            props.load(buildInfo);
            return new BuildInfo(
                    requireProperty(props, "productName"),
                    requireProperty(props, "productVersion"),
                    requireProperty(props, "buildVersion"),
                    Boolean.parseBoolean(requireProperty(props, "developerMode")),
                    props.getProperty("betaStart", "").trim(),
                    props.getProperty("betaEnd", "").trim(),
                    Integer.parseInt(requireProperty(props, "trialDurationDays")));
        } catch (IllegalStateException exception) {
            // Rethrown unchanged so the specific missing-resource and missing-property messages
            // are not buried under the generic wrapper below.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to load packaged build information.", exception);
        }
    }

    /**
     * Rejects a null or blank value and returns it trimmed; for example, " 1.2 " becomes "1.2".
     */
    private static String requireProperty(Properties props, String key) {
        String val = props.getProperty(key);
        if (val == null || val.isBlank()) {
            throw new IllegalStateException("Missing packaged build information: " + key);
        }
        return val.trim();
    }
}
