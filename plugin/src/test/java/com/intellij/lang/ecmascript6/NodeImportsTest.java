/*
 * Each test writes a small tree under a fresh temporary root and resolves module names through
 * NodeModuleSearchUtil or the JavaScript package processor. It then checks the file reached as a
 * root-relative path. A last test builds a JSX file from text through the file type registered for
 * its name. IoFile gives the searches a view of the real folders.
 */
package com.intellij.lang.ecmascript6;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/** How a module path written in a require or import resolves to a file, on a real folder tree. */
class NodeImportsTest {
  /**
   * Runs once before any test, so file types by extension are known when the JSX file is created.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @TempDir Path root;


  /**
   * Returns the written path so a test can use the file as the requesting module.
   */
  private Path write(String relativePath, String text) throws IOException {
    Path path = root.resolve(relativePath);
    Files.createDirectories(path.getParent());
    Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    return path;
  }

  private VirtualFile dir(String relativePath) {
    return new IoFile(root.resolve(relativePath).toFile());
  }

  /**
   * Rebases a virtual file's path on root with forward slashes, e.g. root/src/util.js gives
   * src/util.js.
   */
  private String relative(VirtualFile file) {
    return root.toFile().toPath().relativize(Path.of(file.getPath())).toString().replace(File.separatorChar, '/');
  }

  @Test
  void aPackageNameResolvesThroughTheNearestNodeModulesToThePackageMain() throws IOException {
    // An outer lib at the top level and a nearer one under app/node_modules; main.js in app/src
    // must reach the nearer one.
    write("node_modules/lib/package.json", "{\"main\": \"./outer.js\"}");
    write("node_modules/lib/outer.js", "");
    // Its main names dist/index without an extension, so dist/index.js can only be found by adding
    // one.
    write("app/node_modules/lib/package.json", "{\"name\": \"lib\", \"main\": \"./dist/index\"}");
    write("app/node_modules/lib/dist/index.js", "module.exports = {};");
    Path requester = write("app/src/main.js", "require('lib');");

    // Resolved from the requesting file, passing null and an empty list for the other two
    // arguments.
    ResolvedModuleInfo info =
      NodeModuleSearchUtil.resolveModule("lib", new IoFile(requester.toFile()), null, Collections.emptyList());

    assertNotNull(info);
    assertEquals("app/node_modules/lib/dist/index.js", relative(info.getModuleMainFile()));
    assertEquals(ModuleType.NODE_MODULES_DIR, info.getType());
    // A name with no package anywhere up the tree gives null.
    assertNull(NodeModuleSearchUtil.resolveModule("missing", new IoFile(requester.toFile()), null, Collections.emptyList()));
  }

  @Test
  void aRelativePathTriesTheExtensionsInOrderThenTheFolderAndItsIndex() throws IOException {
    // Both util.json and util.js exist for the one name src/util.
    write("src/util.json", "{}");
    write("src/util.js", "");
    write("src/widgets/index.js", "");
    // A script named after its folder, which the folder's index must beat.
    write("src/widgets/widgets.js", "");
    // A main that is a number, not a string.
    write("src/nomain/package.json", "{\"main\": 7}");
    write("src/nomain/index.js", "");
    NodeModuleDirectorySearchProcessor processor = NodeModuleDirectorySearchProcessor.PROCESSOR;
    // Paths below are resolved relative to root.
    VirtualFile base = dir(".");

    // ".js" comes before ".json" in the lookup order.
    ResolvedModuleInfo util = processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, base, "src/util", true, true);
    assertEquals("src/util.js", relative(util.getModuleMainFile()));

    // A folder without package.json resolves to its index file, also when named ".".
    assertEquals("src/widgets/index.js",
                 relative(processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, base, "src/widgets", true, true).getModuleMainFile()));
    // From inside src/widgets, "." names that folder itself.
    assertEquals("src/widgets/index.js",
                 relative(processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, dir("src/widgets"), ".", true, true).getModuleMainFile()));
    // A "main" that is no string is ignored.
    assertEquals("src/nomain/index.js",
                 relative(processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, base, "src/nomain", true, true).getModuleMainFile()));

    // Without directory resolution a folder name does not resolve; a leading or trailing slash never does.
    assertNull(processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, base, "src/widgets", false, true));
    assertNull(processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, base, "src/", true, true));
    assertNull(processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, base, "/src", true, true));
  }

  @Test
  void aJsxFileIsMadeThroughTheRegisteredJsxParserUnderTheJsxRoot() {
    // The file type is looked up from the .jsx name, and the file is built from text without
    // touching disk.
    PsiFile file = PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText("App.jsx", FileTypeRegistry.getInstance().getFileTypeByFileName("App.jsx"),
                          "import React from 'react';\nconst a = <div>hi</div>;");
    assertInstanceOf(JSFile.class, file);
    assertSame(JavaScriptSupportLoader.JSX_HARMONY, file.getLanguage());
    assertSame(JSFileElementTypes.JSX_FILE, file.getNode().getElementType());
    // The text comes back unchanged, JSX included.
    assertEquals("import React from 'react';\nconst a = <div>hi</div>;", file.getText());
  }
}
