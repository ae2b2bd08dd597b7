/*
 * Serializes the compile command with Gson and reads the JSON tree back, so the assertions use the
 * exact key names the compiler process reads. The module-roots Pair splits into contentRoot, from
 * its first value, and sourceRoot, from its second. With null content and null roots, the content
 * map is still written, as an empty object, and both root keys are missing.
 */
package com.intellij.lang.typescript.compiler.protocol.commands;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.intellij.openapi.util.Pair;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The compile command sent to the external compiler: its JSON data as the compiler process reads it. */
class TypeScriptCompilerCommandToCompileTest {
  /**
   * Gson with default settings leaves out null fields, so a missing root shows up as an absent
   * key, not as a JSON null.
   */
  private final Gson gson = new Gson();

  @Test
  void compileRequestCarriesFilesUnsavedContentAndModuleRoots() {
    TypeScriptCompilerCommandToCompile command = new TypeScriptCompilerCommandToCompile(
      List.of("/p/src/a.ts", "/p/src/b.ts"), Map.of("/p/src/a.ts", "let a = 1;"), Pair.create("/p", "/p/src"));
    assertEquals("compile", command.getCommand());
    JsonObject json = gson.toJsonTree(command).getAsJsonObject();
    assertEquals("compile", json.get("command").getAsString());
    assertEquals(2, json.getAsJsonArray("filesToCompile").size());
    assertEquals("let a = 1;", json.getAsJsonObject("unsavedFilesContent").get("/p/src/a.ts").getAsString());
    assertEquals("/p", json.get("contentRoot").getAsString());
    assertEquals("/p/src", json.get("sourceRoot").getAsString());
  }

  @Test
  void missingContentAndModuleInfoGiveAnEmptyMapAndNoRoots() {
    JsonObject json = gson.toJsonTree(new TypeScriptCompilerCommandToCompile(List.of("/p/a.ts"), null, null)).getAsJsonObject();
    assertEquals(0, json.getAsJsonObject("unsavedFilesContent").size());
    assertFalse(json.has("contentRoot"));
    assertFalse(json.has("sourceRoot"));
  }
}
