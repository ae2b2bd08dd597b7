/*
 * Reads the npm scripts of a package.json in two ways. listTasks parses the file's bytes with
 * Gson, apart from any PSI, and returns a structure whose scripts are set only after construction,
 * since each script holds the structure it belongs to. findScriptProperty walks the file's PSI
 * instead and returns the JSON property of one script.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the "scripts" object of a package.json.
 */
public final class NpmScriptsUtil {
  public static final String SCRIPTS = "scripts";

  private NpmScriptsUtil() {
  }

  /**
   * The scripts of the package.json, one per string-valued entry of its top-level "scripts" object (none when it has
   * no such object). A file that cannot be read, or is not a JSON object, fails.
   */
  @NotNull
  public static NpmScriptsStructure listTasks(@NotNull Project project, @NotNull VirtualFile packageJson) throws JsbtTaskFetchException {
    JsonElement root;
    try {
      // The bytes are decoded with the file's own charset before parsing.
      root = JsonParser.parseString(new String(packageJson.contentsToByteArray(), packageJson.getCharset()));
    }
    catch (IOException e) {
      throw JsbtTaskFetchException.newGenericException(packageJson, "Cannot read " + packageJson.getPath() + ": " + e.getMessage());
    }
    catch (JsonParseException e) {
      // The parser's message is dropped; only the file is reported.
      throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
    }
    // Well-formed JSON that is not an object, such as [] or 42, fails here too, and so does an
    // empty file, which Gson reads as JSON null.
    if (!root.isJsonObject()) {
      throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
    }
    // The structure exists before the scripts because each NpmScript takes it; the list is handed
    // over once every script is built.
    NpmScriptsStructure structure = new NpmScriptsStructure(packageJson);
    List<NpmScript> scripts = new ArrayList<>();
    JsonElement scriptsElement = root.getAsJsonObject().get(SCRIPTS);
    if (scriptsElement != null && scriptsElement.isJsonObject()) {
      // Scripts keep the order of the JSON object: {"build":"tsc","lint":["x"],"test":null,"n":1}
      // yields only build, since an array, a JSON null and a number are not strings.
      for (Map.Entry<String, JsonElement> entry : scriptsElement.getAsJsonObject().entrySet()) {
        JsonElement command = entry.getValue();
        if (command.isJsonPrimitive() && command.getAsJsonPrimitive().isString()) {
          scripts.add(new NpmScript(structure, entry.getKey(), command.getAsString()));
        }
      }
    }
    structure.setScripts(scripts);
    return structure;
  }

  /** The property of the named script in the package.json's "scripts" object, if there is one. */
  @Nullable
  public static JsonProperty findScriptProperty(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull String scriptName) {
    PsiFile file = PsiManager.getInstance(project).findFile(packageJson);
    // Null when the file has no PSI, is not parsed as JSON, or its top level is not an object.
    if (!(file instanceof JsonFile) || !(((JsonFile)file).getTopLevelValue() instanceof JsonObject)) {
      return null;
    }
    JsonProperty scriptsProperty = ((JsonObject)((JsonFile)file).getTopLevelValue()).findProperty(SCRIPTS);
    // A "scripts" key whose value is not an object, e.g. an array, also gives null.
    if (scriptsProperty == null || !(scriptsProperty.getValue() instanceof JsonObject)) {
      return null;
    }
    // Only the direct children of "scripts" are searched; null when no script has that name.
    return ((JsonObject)scriptsProperty.getValue()).findProperty(scriptName);
  }
}
