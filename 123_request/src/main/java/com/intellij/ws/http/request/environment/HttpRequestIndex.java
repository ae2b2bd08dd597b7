package com.intellij.ws.http.request.environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The environments of the project's HTTP requests, read from its {@code http-client.env.json} files: each file is a
 * JSON object whose members name environments, each an object of variables ({@code {"dev": {"host": "localhost"}}}).
 */
public final class HttpRequestIndex {
  public static final String ENV_FILE_NAME = "http-client.env.json";

  private HttpRequestIndex() {
  }

  /** The names of the environments of all the project's environment files, sorted. */
  public static @NotNull Collection<String> getAllEnvironments(@NotNull Project project) {
    Collection<String> result = new TreeSet<>();
    for (JsonObject file : readEnvFiles(project)) {
      for (Map.Entry<String, JsonElement> environment : file.entrySet()) {
        if (environment.getValue().isJsonObject()) result.add(environment.getKey());
      }
    }
    return result;
  }

  /**
   * The variables of the environment, by name: a value is the text of a string, number or boolean. Where files give a
   * variable twice, the file found first wins.
   */
  public static @NotNull Map<String, String> getEnvironmentVariables(@NotNull Project project, @NotNull String environment) {
    Map<String, String> result = new LinkedHashMap<>();
    for (JsonObject file : readEnvFiles(project)) {
      JsonElement variables = file.get(environment);
      if (variables == null || !variables.isJsonObject()) continue;
      for (Map.Entry<String, JsonElement> variable : variables.getAsJsonObject().entrySet()) {
        if (variable.getValue().isJsonPrimitive()) result.putIfAbsent(variable.getKey(), variable.getValue().getAsString());
      }
    }
    return result;
  }

  /** The environment files under the project's directory, in the order of a walk of its folders; a file that is no JSON object counts as none. */
  private static List<JsonObject> readEnvFiles(@NotNull Project project) {
    List<JsonObject> result = new ArrayList<>();
    VirtualFile root = ProjectUtil.guessProjectDir(project);
    if (root != null) collect(root, result);
    return result;
  }

  private static void collect(@NotNull VirtualFile file, @NotNull List<JsonObject> result) {
    if (file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) collect(child, result);
    }
    else if (ENV_FILE_NAME.equals(file.getName())) {
      try {
        JsonElement content = JsonParser.parseString(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
        if (content.isJsonObject()) result.add(content.getAsJsonObject());
      }
      catch (IOException | JsonParseException ignored) {
        // An unreadable or malformed file offers no environment.
      }
    }
  }
}
