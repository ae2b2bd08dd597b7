/*
 * Checks JscsConfigCopier on .jscsrc files written into a temporary project directory. For a
 * config marked as copied, process() returns the JSON text with a relative esprima path made
 * absolute when the module is found. The copier also exposes the esnext, es3 and esprima values it
 * read, plus an error text. A config not marked as copied is only read, and process() returns
 * null. The helper writes each file and finds it through the local file system before building the
 * copier.
 */
package com.intellij.lang.javascript.linter.jscs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The copier reads a .jscsrc on disk as JSON and rewrites a relative esprima path as an absolute one. */
class JscsConfigCopierTest {
  @Test
  void copiedConfigGetsTheAbsoluteEsprimaPathOfTheProjectModule(@TempDir Path dir) throws IOException {
    Path module = Files.createDirectories(dir.resolve("node_modules/esprima-fb"));
    Files.writeString(module.resolve("index.js"), "");
    // Opening the temporary directory as a project is what lets "esprima-fb/..." resolve under its
    // node_modules folder.
    Project project = ProjectManager.getInstance().openProject(dir);

    JscsConfigCopier copier = copier(project, dir.resolve(".jscsrc"),
                                     "{\"esnext\": true, \"es3\": \"true\", \"esprima\": \"esprima-fb/lib/esprima.js\", 'validateIndentation': 2}", true);
    // Backslashes become forward slashes, so the expected absolute path matches the copier's form
    // on any platform.
    String esprima = module.toString().replace('\\', '/') + "/lib/esprima.js";
    // The rewritten text drops the space after each comma between properties. Only the esprima
    // value changes, and the single-quoted key is kept as written.
    assertEquals("{\"esnext\": true,\"es3\": \"true\",\"esprima\": \"" + esprima + "\",'validateIndentation': 2}", copier.process());
    assertTrue(copier.isUseEsNext());
    assertFalse(copier.isUseEs3(), "only a boolean true counts");
    assertEquals(esprima, copier.getEsPrimaPath());
    assertNull(copier.getError());

    // a path found neither as a module nor beside the config keeps its property and reports the module
    JscsConfigCopier missing = copier(project, dir.resolve("sub/.jscsrc"), "{\"es3\": true, \"esprima\": \"./parsers/esprima.js\"}", true);
    // "./parsers/esprima.js" is found neither under node_modules nor beside sub/.jscsrc, so the
    // value stays unchanged and only the error records it.
    assertEquals("{\"es3\": true,\"esprima\": \"./parsers/esprima.js\"}", missing.process());
    assertTrue(missing.isUseEs3());
    assertEquals("Can not find module './parsers/esprima.js'", missing.getError());
    // a config that was not copied is only read
    JscsConfigCopier notCopied = copier(project, dir.resolve("sub/.jscsrc"), "{\"esprima\": \"esprima-fb\"}", false);
    assertNull(notCopied.process());
    assertEquals("esprima-fb", notCopied.getEsPrimaPath());
  }

  /**
   * Creates the parent folders, writes the text, and looks the file up as a VirtualFile. The flag
   * tells the copier whether this config was copied.
   */
  private static JscsConfigCopier copier(Project project, Path config, String text, boolean copied) throws IOException {
    Files.createDirectories(config.getParent());
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(config, text).toFile());
    return new JscsConfigCopier(project, file, copied);
  }
}
