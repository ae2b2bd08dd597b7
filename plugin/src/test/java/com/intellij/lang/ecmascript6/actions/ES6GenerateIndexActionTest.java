/*
 * Runs the action registered as ES6GenerateIndexAction on a temporary folder holding two CommonJS
 * modules and reads back the index.js it writes.
 */
package com.intellij.lang.ecmascript6.actions;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registered Generate Index action on a folder of CommonJS modules. */
class ES6GenerateIndexActionTest {
  /**
   * Registers the file types once, before the action runs.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void theIndexOfAFolderExportsEachCommonJSModuleInIt(@TempDir Path dir) throws Exception {
    // The two CommonJS export forms, one per module: a property on exports and an object assigned
    // to module.exports.
    Files.writeString(dir.resolve("a.js"), "exports.a = 1;\n");
    Files.writeString(dir.resolve("b.js"), "module.exports = { b: 2 };\n");
    VirtualFile folder = LocalFileSystem.getInstance().findFileByIoFile(dir.toFile());
    // The event carries its data in a map: the project opened on the folder under "project" and
    // the folder under "virtualFileArray".
    AnActionEvent event = new AnActionEvent(new HashMap<>(Map.of("project", ProjectManager.getInstance().openProject(dir),
                                                                 "virtualFileArray", new VirtualFile[]{folder})));
    ActionManager.getInstance().getAction("ES6GenerateIndexAction").actionPerformed(event);
    // quoted as the default code style quotes strings
    assertEquals("export * from \"./a\";\nexport * from \"./b\";\n", Files.readString(dir.resolve("index.js")));
  }
}
