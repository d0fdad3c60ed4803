package app.allerio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Reads packaged classpath resources by their name relative to the classpath root, for example
 * "allerio-rules/java.yaml" or "catalog/reference-catalog.mv.db". A leading "/" is accepted and
 * ignored. Resources are returned exactly as packaged; nothing is decoded or transformed.
 */
public final class ScannerResourceLoader {

    private final ClassLoader classLoader;

    public ScannerResourceLoader() {
        ClassLoader own = ScannerResourceLoader.class.getClassLoader();
        this.classLoader = own != null ? own : ClassLoader.getSystemClassLoader();
    }

    /** True when a resource with this classpath-root name exists. */
    public boolean hasResource(String name) {
        return classLoader.getResource(normalize(name)) != null;
    }

    /**
     * Opens the named resource; the caller closes the stream.
     *
     * @throws FileNotFoundException when no such resource exists
     * @throws IOException when the resource cannot be opened
     */
    public InputStream openResource(String name) throws IOException {
        String resourceName = normalize(name);
        InputStream stream = classLoader.getResourceAsStream(resourceName);
        if (stream == null) {
            throw new FileNotFoundException("Packaged resource not found: " + resourceName);
        }
        return stream;
    }

    private static String normalize(String name) {
        String trimmed = Objects.requireNonNull(name, "resource name is required").trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("resource name is required");
        }
        return trimmed;
    }
}
