package app.allerio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;

/**
 * The packaged H2 reference catalog. The build writes it, AES-encrypted, to the classpath resource
 * {@link #CATALOG_RESOURCE}; at start-up it is copied to a temporary file and every catalog loader
 * opens its own connection to that one file.
 */
public final class ReferenceCatalogDatabase {

    /** Classpath-root name of the packaged catalog (an H2 2.x MVStore file). */
    public static final String CATALOG_RESOURCE = "catalog/reference-catalog.mv.db";

    /** H2 2.x names a database by its file path without this suffix. */
    private static final String H2_FILE_SUFFIX = ".mv.db";

    private final String url;
    private final String passwords;

    /**
     * @param databaseFile the catalog file, whose name ends with ".mv.db"
     * @param passwords "file password, space, user password", the form H2 expects with CIPHER=AES
     */
    public ReferenceCatalogDatabase(Path databaseFile, String passwords) {
        String path = databaseFile.toAbsolutePath().normalize().toString();
        this.url = "jdbc:h2:file:" + path.substring(0, path.length() - H2_FILE_SUFFIX.length()) + ";CIPHER=AES";
        this.passwords = Objects.requireNonNull(passwords, "passwords are required");
    }

    /** Copies the packaged catalog to a temporary file, deleted when the JVM exits, and returns its path. */
    public static Path materializeCatalog(ScannerResourceLoader resourceLoader) {
        try (InputStream stream = resourceLoader.openResource(CATALOG_RESOURCE)) {
            Path target = Files.createTempFile("postq-reference-catalog-", H2_FILE_SUFFIX);
            target.toFile().deleteOnExit();
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to materialize packaged reference catalog " + CATALOG_RESOURCE,
                    exception);
        }
    }

    /** Opens a new connection; the caller closes it. */
    public Connection openConnection() throws SQLException {
        return DriverManager.getConnection(url, "sa", passwords);
    }
}
