package com.intellij.javascript.testFramework.coverage;

import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;

public final class CoverageSerializationUtils {
  private CoverageSerializationUtils() {
  }

  /**
   * Reads an LCOV trace file: "SF:path" starts a file's record, "DA:line,hits[,checksum]" gives a
   * line's hits, "end_of_record" ends it; other lines are skipped. Each SF path goes through
   * fileNameConverter, a relative result is taken from basePath, and the report keeps it
   * absolute with '/' separators.
   */
  @NotNull
  public static LcovCoverageReport readLCOV(@NotNull File lcovFile,
                                            @NotNull File basePath,
                                            @NotNull Function<String, String> fileNameConverter) throws IOException {
    LcovCoverageReport report = new LcovCoverageReport();
    String currentFile = null;
    try (BufferedReader reader = Files.newBufferedReader(lcovFile.toPath(), StandardCharsets.UTF_8)) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.startsWith("SF:")) {
          String path = fileNameConverter.apply(line.substring(3).trim());
          File file = new File(path);
          if (!file.isAbsolute()) {
            file = new File(basePath, path);
          }
          currentFile = FileUtil.toSystemIndependentName(file.getAbsolutePath());
        }
        else if (line.startsWith("DA:") && currentFile != null) {
          String[] parts = line.substring(3).split(",");
          if (parts.length < 2) {
            throw new IOException("Malformed line of " + lcovFile + ": " + line);
          }
          try {
            report.addLineHits(currentFile, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
          }
          catch (NumberFormatException e) {
            throw new IOException("Malformed line of " + lcovFile + ": " + line, e);
          }
        }
        else if (line.equals("end_of_record")) {
          currentFile = null;
        }
      }
    }
    return report;
  }
}
