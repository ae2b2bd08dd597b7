/*
 * Base test for the optimize-imports action. It opens one or more source files named after the
 * test, runs the action in the fixture editor, saves all documents and compares the editor text
 * with `<testName>_after.<extension>`. Subclasses supply the default extension that the
 * no-argument helpers use.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.codeInsight.actions.OptimizeImportsAction;
import com.intellij.ide.DataManager;
import com.intellij.lang.javascript.TypeScriptNoServiceTestCase;
import com.intellij.lang.javascript.inspections.ES6UnusedImportsInspection;
import com.intellij.lang.javascript.inspections.JSUnresolvedReferenceInspection;
import com.intellij.lang.typescript.inspections.TypeScriptUnresolvedReferenceInspection;
import com.intellij.openapi.fileEditor.FileDocumentManager;

public abstract class JSOptimizeImportTestBase extends TypeScriptNoServiceTestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs after the parent setup, so every test in a subclass runs with the unused-import
    // inspection and both unresolved-reference inspections enabled.
    myFixture.enableInspections(ES6UnusedImportsInspection.class, JSUnresolvedReferenceInspection.class, TypeScriptUnresolvedReferenceInspection.class);
  }

  protected void configureAndRunOptimizeAction(int count, final String extension) {
    // The fixture opens the first name in the array, the bare test name, in the editor, so the
    // action and the result check apply to that file.
    myFixture.configureByFiles(getFileNames(count, extension));
    runOptimizeAction(extension);
  }

  protected void runOptimizeAction(String extension) {
    // The data context comes from the fixture editor's component, so the action works on the file
    // currently open in that editor.
    OptimizeImportsAction.actionPerformedImpl(DataManager.getInstance().getDataContext(myFixture.getEditor().getContentComponent()));
    FileDocumentManager.getInstance().saveAllDocuments();
    myFixture.checkResultByFile(getTestName(false) + "_after." + extension);
  }

  private String[] getFileNames(int count, final String extension) {
    String testName = getTestName(false);
    String[] result = new String[count];
    for (int i = 0; i < result.length; i++) {
      // For a test named Foo with count 3 and extension ts, the names are Foo.ts, Foo_2.ts and
      // Foo_3.ts, so a count of 1 gives only Foo.ts.
      String startName = i == 0 ? testName : testName + "_" + (i + 1);
      result[i] = startName + "." + extension;
    }
    return result;
  }

  protected abstract String getDefaultExtension();

  protected void configureAndRunOptimizeAction() {
    // Uses two files: the main file and `<testName>_2` with the default extension.
    configureAndRunOptimizeAction(2, getDefaultExtension());
  }

  protected void configureAndRunSingleFileOptimizeAction() {
    configureAndRunOptimizeAction(1, getDefaultExtension());
  }
}
