/*
 * Builds one text of legal notices from a license directory, by default /licenses.
 * collectNoticeText first gathers whichever of the two fixed third-party notice files exist, then
 * every regular file under the third-party subdirectory in path-sorted order. concatNotices
 * renders them in that order with a header per file. Text files are copied in as UTF-8, other
 * files are only named, and any read or walk failure reaches the caller as an IOException.
 */
package app.allerio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class LegalNoticeLoader {
    private static final Path defaultLicenseDir = Path.of("/licenses");
    public static final List<String> primaryNoticeFiles = List.of(
            "BETA_RELEASE_NOTICE.txt",
            "POSTQ_SOFTWARE_LICENSE.txt",
            "POSTQ_CODE_SCANNER_PRODUCT_TERMS.txt");
    private static final List<String> thirdPartyNoticeFiles = List.of(
            "THIRD_PARTY_NOTICES.txt",
            "SOURCE_INFORMATION.txt");

    public final Path licenseDirectory;

    public LegalNoticeLoader() {
        this(defaultLicenseDir);
    }

    private LegalNoticeLoader(Path licenseDirectory) {
        this.licenseDirectory = licenseDirectory;
    }

    public final String collectNoticeText() throws IOException {
        List<Path> files = new ArrayList<>();
        // Follows the fixed order of thirdPartyNoticeFiles; a missing or non-regular file is
        // skipped without a message.
        for (String name : thirdPartyNoticeFiles) {
            Path file = licenseDirectory.resolve(name);
            if (Files.isRegularFile(file)) {
                files.add(file);
            }
        }
        Path thirdPartyDirectory = licenseDirectory.resolve("third-party");
        if (Files.isDirectory(thirdPartyDirectory)) {
            // Walks the whole tree, and try-with-resources closes the stream, which holds open
            // directory handles while it is used.
            try (Stream<Path> stream = Files.walk(thirdPartyDirectory)) {
                // Sorting on the path text with forward slashes gives the same order on every
                // platform, so third-party/a/x.txt comes before third-party/b.txt.
                stream.filter(Files::isRegularFile)
                        .sorted(Comparator.comparing(path -> path.toString().replace('\\', '/')))
                        .forEach(files::add);
            }
        }
        return concatNotices(files);
    }

    public final String concatNotices(List<Path> files) throws IOException {
        if (files.isEmpty()) {
            // An empty list yields a one-line message naming the directory instead of an empty
            // string.
            return "No legal files were found under " + licenseDirectory + "." + System.lineSeparator();
        }
        StringBuilder builder = new StringBuilder();
        for (Path file : files) {
            appendNotice(builder, licenseDirectory, file);
        }
        return builder.toString();
    }

    private static void appendNotice(StringBuilder builder, Path licenseDirectory, Path file) throws IOException {
        // The header shows the path relative to the license directory, with forward slashes, such
        // as third-party/lib/NOTICE.txt.
        String relativePath = licenseDirectory.relativize(file).toString().replace('\\', '/');
        builder.append("===== ").append(relativePath).append(" =====").append(System.lineSeparator());
        if (isTextFile(file)) {
            builder.append(Files.readString(file, StandardCharsets.UTF_8));
            // Adds a line break only when the content doesn't already end in '\n', so each file's
            // text ends on its own line before the blank separator line.
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
                builder.append(System.lineSeparator());
            }
        } else {
            builder.append("Binary legal file available in container at /licenses/")
                    .append(relativePath)
                    .append(System.lineSeparator());
        }
        builder.append(System.lineSeparator());
    }

    private static boolean isTextFile(Path file) {
        // Files are classified by extension alone (.txt, .json, .sha256), ignoring case; the
        // content itself is not inspected.
        String name = file.getFileName().toString().toLowerCase();
        return name.endsWith(".txt") || name.endsWith(".json") || name.endsWith(".sha256");
    }
}
