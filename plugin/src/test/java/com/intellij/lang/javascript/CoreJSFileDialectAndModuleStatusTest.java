/*
 * Creates JavaScript PSI files from text in the default project, with the file type picked from
 * the file name's extension, and checks each file's language, root element type, ES6 detection and
 * module status. register() runs once before any test, since fileFromText needs the registry to
 * map the .js and .es6 names to the JavaScript file types. One test runs five short sources
 * through the parser and compares the module status, the CommonJS-module flag and the ES6-syntax
 * flag. The last test checks the error that statement creation raises when the text gives no
 * statement of the wanted kind.
 */
package com.intellij.lang.javascript;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** JavaScript files made from text through the parser definitions the descriptor registers, in the dialect of the file's name. */
class CoreJSFileDialectAndModuleStatusTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /**
   * The extension alone picks the file type, and with it the parser definition and dialect that
   * build the file.
   */
  private static PsiFile fileFromText(String name, String text) {
    return PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText(name, FileTypeRegistry.getInstance().getFileTypeByFileName(name), text);
  }

  @Test
  void aFileMadeFromTextIsAJavaScriptFileOfTheDialectItsNameGives() {
    PsiFile plain = fileFromText("main.js", "var a = 1;");
    assertInstanceOf(JSFile.class, plain);
    assertEquals("var a = 1;", plain.getText());
    assertSame(JavascriptLanguage.INSTANCE, plain.getLanguage());
    assertSame(JSFileElementTypes.FILE, plain.getNode().getElementType());
    assertFalse(DialectDetector.isES6(plain));
    // A plain var declaration with no require, exports or export gives no module status.
    assertEquals(JSFile.ModuleStatus.NONE, ((JSFile)plain).getModuleStatus());
    // the ECMAScript 6 definition makes the file in its own dialect, under its own root
    PsiFile module = fileFromText("mod.es6", "export const a = 1;");
    assertInstanceOf(JSFile.class, module);
    assertSame(JavaScriptSupportLoader.ECMA_SCRIPT_6, module.getLanguage());
    assertSame(JSFileElementTypes.ECMA6_FILE, module.getNode().getElementType());
    assertTrue(DialectDetector.isES6(module));
    assertEquals(JSFile.ModuleStatus.ES6, ((JSFile)module).getModuleStatus()); // it exports
  }

  @Test
  void theModuleStatusComesFromTheFilesRequireCallsExportReferencesAndExports() {
    // Map.of gives no fixed iteration order, so each entry is checked on its own fresh file. A
    // require at the top level together with module.exports gives COMMONJS; a require only inside
    // an arrow function gives MAYBE_COMMONJS.
    Map<String, JSFile.ModuleStatus> expected = Map.of(
      "const fmt = require('./fmt');\nmodule.exports = { fmt };", JSFile.ModuleStatus.COMMONJS,
      "exports.add = function (a, b) { return a + b; };", JSFile.ModuleStatus.COMMONJS,
      "const load = () => require('./fmt');", JSFile.ModuleStatus.MAYBE_COMMONJS,
      "export function a() {}", JSFile.ModuleStatus.ES6,
      "function a() {}", JSFile.ModuleStatus.NONE);
    expected.forEach((text, status) -> {
      JSFile file = (JSFile)fileFromText("main.js", text);
      assertEquals(status, file.getModuleStatus(), text);
      // a module of its own, CommonJS or ES6
      assertEquals(status == JSFile.ModuleStatus.COMMONJS || status == JSFile.ModuleStatus.ES6, file.isCommonJSModule(), text);
      // Only the ES6 status, here from an export, sets the ES6-syntax flag.
      assertEquals(status == JSFile.ModuleStatus.ES6, file.hasES6Syntax(), text);
    });
  }

  @Test
  void textParsedInTheContextFileThatYieldsNoStatementFailsNamingThatFilesDialect() {
    // An empty .es6 file only supplies the context, and with it the dialect, for the statement
    // text parsed next.
    PsiFile module = fileFromText("mod.es6", "");
    // ")" yields no var statement, so the factory fails with an AssertionError rather than
    // returning null.
    AssertionError error = assertThrows(AssertionError.class, () -> JSPsiElementFactory.createJSStatement(")", module, JSVarStatement.class));
    // The message names the wanted class and the text, and gives the context file's dialect name
    // twice.
    assertEquals("cannot create a " + JSVarStatement.class.getName() + " from text: ); language: ECMAScript 6, ECMAScript 6",
                 error.getMessage());
  }
}
