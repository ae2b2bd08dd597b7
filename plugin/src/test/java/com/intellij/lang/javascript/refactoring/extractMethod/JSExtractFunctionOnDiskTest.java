/*
 * Runs Extract Function end to end on a real file. extract writes the JavaScript into a temporary
 * directory, opens that directory as a project, and supplies the selection through a minimal
 * Editor. It then builds the handler's context, takes the first suggested scope with the default
 * name, and runs doRefactoring inside a write command. The file is read back from disk, so the
 * expected strings hold the exact spacing and line breaks the refactoring writes. File types are
 * registered once, before any test.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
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

/** Extract Function, as the registered refactoring support hands it out, puts the new function and its call into the file on disk. */
class JSExtractFunctionOnDiskTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once for the class, before either test opens a file.
    JSFileTypesForTests.register();
  }

  @Test
  void theSelectedExpressionBecomesACallOfTheNewFunction(@TempDir Path dir) throws Exception {
    String text = "function total(qty, unit) {\n  return qty * unit;\n}\n";
    // The selection runs from "qty *" up to, but not including, ";\n}", so it covers the
    // expression qty * unit. The new function returns that expression and the original return now
    // calls it.
    assertEquals("function total(qty, unit) {\n  function extracted(){\nreturn qty * unit;\n}return extracted();\n}\n",
                 extract(dir, text, text.indexOf("qty *"), text.indexOf(";\n}")));
  }

  @Test
  void anOutputVariableDeclaredWithLetKeepsLet(@TempDir Path dir) throws Exception {
    String text = "function total(qty, unit) {\n  let sum = qty * unit;\n  return sum;\n}\n";
    // The selection covers "let sum = qty * unit;". sum is read afterwards, so the new function
    // returns it and the call site declares it again with let.
    assertEquals("function total(qty, unit) {\n  function extracted(){\nlet sum = qty * unit;\nreturn sum;\n}let sum = extracted();\n  return sum;\n}\n",
                 extract(dir, text, text.indexOf("let"), text.indexOf("\n  return")));
  }

  /** The file's text after Extract Function on the selection, with the dialog's defaults. */
  private static String extract(Path dir, String text, int start, int end) throws Exception {
    // Each test gets its own TempDir, so the fixed name a.js never clashes between tests.
    Path path = Files.writeString(dir.resolve("a.js"), text);
    Project project = ProjectManager.getInstance().openProject(dir);
    // The virtual file is found from the path just written, then its PSI file.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // Only the document, the selection and the project are supplied; the selection always reports
    // the start and end given.
    Editor editor = new Editor() {
      @Override
      public @NotNull Document getDocument() {
        return document;
      }

      @Override
      public @NotNull SelectionModel getSelectionModel() {
        return new SelectionModel() {
          @Override public boolean hasSelection() { return true; }
          @Override public int getSelectionStart() { return start; }
          @Override public int getSelectionEnd() { return end; }
        };
      }

      @Override
      public Project getProject() {
        return project;
      }
    };
    // Takes the handler the same way the host does, through the refactoring-support point for
    // JavaScript.
    JSExtractFunctionHandler handler = (JSExtractFunctionHandler)new LanguageExtension<RefactoringSupportProvider>("com.intellij.lang.refactoringSupport")
      .forLanguage(JavascriptLanguage.INSTANCE).getExtractMethodHandler();
    // The context is built from the editor's selection and the PSI file.
    JSExtractFunctionHandler.ContextInfo context = handler.createContextInfo(editor, file);
    // what the dialog hands on when OK is pressed on its defaults, in the scope it suggests first
    JSExtractFunctionSettings settings = new DefaultJSExtractFunctionSettings(DefaultJSExtractFunctionSettings.DEFAULT_EXTRACTED_NAME,
                                                                              context.getIntroductionScopes().get(0));
    // doRefactoring changes the document, so it runs inside a write command for the project.
    WriteCommandAction.runWriteCommandAction(project, () -> handler.doRefactoring(context, settings));
    // The result is read from disk rather than from the document, so the assertion also covers the
    // text reaching the file.
    return Files.readString(path);
  }
}
