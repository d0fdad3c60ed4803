package app.allerio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads packaged classpath resources by their name relative to the classpath root, for example
 * "allerio-rules/java.yaml" or "catalog/reference-catalog.mv.db". Resources are returned exactly
 * as packaged; nothing is decoded or transformed.
 */
public final class ScannerResourceLoader {

    private final ClassLoader classLoader = ScannerResourceLoader.class.getClassLoader();

    public boolean hasResource(String name) {
        return classLoader.getResource(name) != null;
    }

    /** Opens the named resource; the caller closes the stream. */
    public InputStream openResource(String name) throws IOException {
        InputStream stream = classLoader.getResourceAsStream(name);
        if (stream == null) {
            throw new FileNotFoundException("Packaged resource not found: " + name);
        }
        return stream;
    }
}
