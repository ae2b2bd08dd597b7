/*
 * Writes a JavaScript file to a temporary folder, opens that folder as a project with the
 * prefer-strict option stored, and runs the Enter handler registered under the
 * enterHandlerDelegate extension point on a small editor over the file's document. The editor
 * exposes only a document and a caret model whose offset lives in a one-element array, so the
 * handler's caret reads and moves act on state shared by the anonymous classes. The handler runs
 * inside a write command, which document edits need, and the result is the document text
 * afterwards.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registered Enter handler, as the host calls it after Enter inside the empty body of a new function, with "prefer strict" on. */
class JSEnterInNewFunctionHandlerTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // File types are registered once before the tests so that the host recognises the .js files
    // opened from disk.
    JSFileTypesForTests.register();
  }

  @Test
  void enterInANewFunctionAddsUseStrictUnlessTheFileIsStrictAlready(@TempDir Path dir) throws Exception {
    // Without a directive the handler inserts a double-quoted one on the caret's line and leaves
    // the blank line below it; with a single-quoted directive already at the top of the file the
    // text comes back unchanged.
    assertEquals("function go() {\n\"use strict\";\n\n}", enterInNewFunction(dir.resolve("a.js"), "function go() {\n\n}"));
    assertEquals("'use strict';\nfunction go() {\n\n}", enterInNewFunction(dir.resolve("b.js"), "'use strict';\nfunction go() {\n\n}"));
  }

  /** The text after the handler ran with the caret on the new line between the braces. */
  private static String enterInNewFunction(Path path, String text) throws Exception {
    Files.writeString(path, text);
    // Opening the file's parent folder as the project lets PsiManager find the file from its disk
    // path below.
    Project project = ProjectManager.getInstance().openProject(path.getParent());
    // The option is stored before the handler runs, since the expected inserted directive rests on
    // it.
    JSRootConfiguration.getInstance(project).storePreferStrict(true);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // The caret sits just past "{\n", at the start of the empty line: in "function go() {\n\n}"
    // indexOf("{\n") is 14, so the caret is 16. The array lets the anonymous caret model both read
    // and change it.
    int[] caret = {text.indexOf("{\n") + 2};
    Editor editor = new Editor() {
      @Override
      public @NotNull Document getDocument() {
        return document;
      }

      @Override
      public @NotNull CaretModel getCaretModel() {
        // A new caret model on each call is harmless because the offset is kept in the shared
        // array, not in the model.
        return new CaretModel() {
          @Override public int getOffset() { return caret[0]; }
          @Override public void moveToOffset(int offset) { caret[0] = offset; }
        };
      }
    };
    // The handler is looked up among the registered extensions rather than constructed, so a
    // missing registration fails the test here.
    EnterHandlerDelegate handler = ExtensionPointName.<EnterHandlerDelegate>create("com.intellij.enterHandlerDelegate")
      .findExtensionOrFail(JSEnterInNewFunctionHandler.class);
    // Document changes need a write action; only the post-Enter step is called, the new line
    // itself being already present in the text.
    WriteCommandAction.runWriteCommandAction(project, () -> { handler.postProcessEnter(file, editor, DataContext.EMPTY_CONTEXT); });
    return document.getText();
  }
}
