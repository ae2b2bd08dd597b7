package com.intellij.lang.javascript.linter.eslint;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * An ESLint package directory on disk: its command-line script and the version its package.json
 * names, which decides the options and the output the run can rely on.
 */
public final class EslintPackage {
  private final File myBin;
  private final SemVer myVersion;

  /**
   * @throws IOException with a message fit for a file-level warning when the path is not an ESLint
   *                     package (no directory, no bin/eslint.js or an unreadable package.json)
   */
  public EslintPackage(@NotNull String packagePath) throws IOException {
    File dir = new File(packagePath);
    if (packagePath.isEmpty() || !dir.isDirectory()) {
      throw new IOException("ESLint: please correct path to ESLint package");
    }
    myBin = new File(new File(dir, "bin"), "eslint.js");
    if (!myBin.isFile()) {
      throw new IOException("ESLint: no bin/eslint.js found in " + dir.getAbsolutePath());
    }
    myVersion = readVersion(new File(dir, "package.json"));
  }

  @NotNull
  private static SemVer readVersion(@NotNull File packageJson) throws IOException {
    String version = null;
    try (Reader reader = Files.newBufferedReader(packageJson.toPath(), StandardCharsets.UTF_8)) {
      JsonElement root = JsonParser.parseReader(reader);
      if (root.isJsonObject()) {
        JsonElement value = ((JsonObject)root).get("version");
        if (value != null && value.isJsonPrimitive()) {
          version = value.getAsString();
        }
      }
    }
    catch (RuntimeException e) {
      throw new IOException("ESLint: cannot read " + packageJson.getAbsolutePath(), e);
    }
    SemVer semVer = SemVer.parseFromText(version);
    if (semVer == null) {
      throw new IOException("ESLint: no version in " + packageJson.getAbsolutePath());
    }
    return semVer;
  }

  /** The script Node runs: bin/eslint.js of the package. */
  @NotNull
  public File getBin() {
    return myBin;
  }

  @NotNull
  public String getVersionStr() {
    return myVersion.getRawVersion();
  }

  /** ESLint reads the text from stdin and takes its path from --stdin-filename since 0.20.0. */
  public boolean isStdinSupported() {
    return myVersion.isGreaterOrEqualThan(0, 20, 0);
  }

  /** ESLint reports 1-based columns since 1.0.0; older versions count columns from 0. */
  public boolean isOneBasedColumn() {
    return myVersion.isGreaterOrEqualThan(1, 0, 0);
  }
}
