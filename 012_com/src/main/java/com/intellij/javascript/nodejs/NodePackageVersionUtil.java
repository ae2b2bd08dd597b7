/*
 * Reads the "version" field of a package directory's package.json with Gson and parses it as a
 * semantic version. The File overload delegates to the Path one, and every failure gives null
 * rather than an exception.
 */
package com.intellij.javascript.nodejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The version a package directory declares in its package.json. */
public final class NodePackageVersionUtil {
  private NodePackageVersionUtil() {
  }

  public static @Nullable SemVer getPackageVersion(@NotNull File packageDir) {
    return getPackageVersion(packageDir.toPath());
  }

  /** The "version" of dir/package.json; null if the file is missing, broken or has no valid version. */
  public static @Nullable SemVer getPackageVersion(@NotNull Path packageDir) {
    Path packageJson = packageDir.resolve("package.json");
    // A missing file, or a directory named package.json, returns null without opening anything.
    if (!Files.isRegularFile(packageJson)) {
      return null;
    }
    try (Reader reader = Files.newBufferedReader(packageJson, StandardCharsets.UTF_8)) {
      JsonElement root = JsonParser.parseReader(reader);
      // A root that is not an object, such as an array, has no version.
      JsonElement version = root.isJsonObject() ? ((JsonObject)root).get("version") : null;
      // A number such as 1 is a primitive too and is read as the text "1"; parseFromText then
      // decides whether that text is a valid version.
      return version != null && version.isJsonPrimitive() ? SemVer.parseFromText(version.getAsString()) : null;
    }
    catch (IOException | RuntimeException e) {
      // Read errors and Gson's parse exceptions, which are runtime exceptions, both end here as
      // null.
      return null;
    }
  }
}
