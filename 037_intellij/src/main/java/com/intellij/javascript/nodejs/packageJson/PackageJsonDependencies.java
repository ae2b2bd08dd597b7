package com.intellij.javascript.nodejs.packageJson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The "dependencies" and "devDependencies" of a package.json: package name to the version range it declares.
 * Two reads of unchanged sections are equal, so a change of the declared dependencies can be told from an edit elsewhere.
 */
public final class PackageJsonDependencies {
  private static final Logger LOG = Logger.getInstance(PackageJsonDependencies.class);

  private final Map<String, String> myDependencies;
  private final Map<String, String> myDevDependencies;

  private PackageJsonDependencies(@NotNull Map<String, String> dependencies, @NotNull Map<String, String> devDependencies) {
    myDependencies = Collections.unmodifiableMap(dependencies);
    myDevDependencies = Collections.unmodifiableMap(devDependencies);
  }

  /** Reads the file's dependencies; null when it cannot be read or its top level is not an object. */
  public static @Nullable PackageJsonDependencies getOrCreate(@NotNull Project project, @NotNull VirtualFile packageJson) {
    if (!packageJson.isValid()) {
      return null;
    }
    try {
      JsonReader reader = new JsonReader(new StringReader(VfsUtilCore.loadText(packageJson)));
      reader.setLenient(true);
      JsonElement root = JsonParser.parseReader(reader);
      if (!root.isJsonObject()) {
        return null;
      }
      JsonObject object = root.getAsJsonObject();
      return new PackageJsonDependencies(readSection(object, "dependencies"), readSection(object, "devDependencies"));
    }
    catch (Exception e) {
      LOG.info("Failed to read dependencies of " + packageJson.getPath() + ": " + e.getMessage());
      return null;
    }
  }

  /** The section's entries whose value is a string; a section that is not an object gives none. */
  private static @NotNull Map<String, String> readSection(@NotNull JsonObject object, @NotNull String name) {
    Map<String, String> result = new LinkedHashMap<>();
    JsonElement section = object.get(name);
    if (section != null && section.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : section.getAsJsonObject().entrySet()) {
        JsonElement value = entry.getValue();
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
          result.put(entry.getKey(), value.getAsString());
        }
      }
    }
    return result;
  }

  public @NotNull Map<String, String> getDependencies() {
    return myDependencies;
  }

  public @NotNull Map<String, String> getDevDependencies() {
    return myDevDependencies;
  }

  /** No dependency of either kind is declared. */
  public boolean isEmpty() {
    return myDependencies.isEmpty() && myDevDependencies.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PackageJsonDependencies)) return false;
    PackageJsonDependencies that = (PackageJsonDependencies)o;
    return myDependencies.equals(that.myDependencies) && myDevDependencies.equals(that.myDevDependencies);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDependencies, myDevDependencies);
  }

  @Override
  public String toString() {
    return "dependencies: " + myDependencies + ", devDependencies: " + myDevDependencies;
  }
}
