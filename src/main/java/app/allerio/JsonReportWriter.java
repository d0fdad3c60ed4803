/*
 * Writes a report map to a file as indented JSON, creating any missing parent directories first
 * and turning any I/O failure into an unchecked exception that names the target path.
 */
package app.allerio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class JsonReportWriter {
  private final ObjectMapper mapper;

  public JsonReportWriter() {
    this(new ObjectMapper());
  }

  public JsonReportWriter(ObjectMapper objectMapper) {
    // Copying the mapper lets indentation be turned on without changing the configuration of the
    // mapper the caller passed in.
    this.mapper = objectMapper.copy().enable(SerializationFeature.INDENT_OUTPUT);
  }

  public final void writeJson(Path path, Map<String, Object> report) {
    try {
      Path parent = path.getParent();
      // A path with no parent, such as a bare file name, skips directory creation and is written
      // relative to the working directory.
      if (parent != null) {
        Files.createDirectories(parent);
      }
      mapper.writeValue(path.toFile(), report);
    } catch (IOException ex) {
      throw new IllegalStateException("Failed to write report JSON: " + path, ex);
    }
  }
}
