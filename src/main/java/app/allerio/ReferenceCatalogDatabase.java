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

    /** The database user the build creates the catalog with. */
    public static final String CATALOG_USER = "sa";

    /** H2 2.x names a database by its file path without this suffix. */
    private static final String H2_FILE_SUFFIX = ".mv.db";

    /**
     * CIPHER=AES: the file is encrypted with the file password. IFEXISTS: never create an empty
     * database in place of a missing file. ACCESS_MODE_DATA=r: the catalog is only ever read.
     * TRACE_LEVEL_FILE=0: no trace file is left beside the temporary copy.
     */
    private static final String URL_SETTINGS = ";CIPHER=AES;IFEXISTS=TRUE;ACCESS_MODE_DATA=r;TRACE_LEVEL_FILE=0";

    private final Path databaseFile;
    private final String passwords;
    private final String url;

    /**
     * @param databaseFile the catalog file, whose name ends with ".mv.db"
     * @param passwords "file password, space, user password", the form H2 expects with CIPHER=AES
     */
    public ReferenceCatalogDatabase(Path databaseFile, String passwords) {
        this.databaseFile = Objects.requireNonNull(databaseFile, "databaseFile is required").toAbsolutePath().normalize();
        this.passwords = Objects.requireNonNull(passwords, "passwords are required");
        String fileName = this.databaseFile.getFileName() == null ? "" : this.databaseFile.getFileName().toString();
        if (!fileName.endsWith(H2_FILE_SUFFIX) || fileName.length() == H2_FILE_SUFFIX.length()) {
            throw new IllegalArgumentException("Reference catalog file name must end with " + H2_FILE_SUFFIX + ": "
                    + this.databaseFile);
        }
        if (passwords.indexOf(' ') < 0) {
            throw new IllegalArgumentException(
                    "Reference catalog passwords must be the file password and the user password separated by a space");
        }
        String path = this.databaseFile.toString();
        this.url = "jdbc:h2:file:" + path.substring(0, path.length() - H2_FILE_SUFFIX.length()) + URL_SETTINGS;
    }

    /**
     * Copies the packaged catalog to a new owner-only temporary file (deleted when the JVM exits)
     * and returns its path.
     *
     * @throws IllegalStateException when the resource is missing or cannot be copied
     */
    public static Path materializeCatalog(ScannerResourceLoader resourceLoader) {
        Objects.requireNonNull(resourceLoader, "resourceLoader is required");
        if (!resourceLoader.hasResource(CATALOG_RESOURCE)) {
            throw new IllegalStateException("Packaged reference catalog not found: " + CATALOG_RESOURCE);
        }
        Path target = null;
        try {
            target = Files.createTempFile("postq-reference-catalog-", H2_FILE_SUFFIX);
            target.toFile().deleteOnExit();
            try (InputStream stream = resourceLoader.openResource(CATALOG_RESOURCE)) {
                Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        } catch (IOException | RuntimeException exception) {
            if (target != null) {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException cleanupFailure) {
                    exception.addSuppressed(cleanupFailure);
                }
            }
            throw new IllegalStateException("Unable to materialize packaged reference catalog " + CATALOG_RESOURCE,
                    exception);
        }
    }

    /** Opens a new read-only connection; the caller closes it. */
    public Connection openConnection() throws SQLException {
        return DriverManager.getConnection(url, CATALOG_USER, passwords);
    }

    public Path databaseFile() {
        return databaseFile;
    }

    @Override
    public String toString() {
        return "ReferenceCatalogDatabase[" + databaseFile + "]";
    }
}
