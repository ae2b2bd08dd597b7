package com.intellij.lang.javascript.actions;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The registered Show Type Info action finds the expression at the caret in a file on disk and gives its type. */
class JSShowTypeInfoOnDiskTest {
  @Test
  void theTypeOfTheExpressionAtTheCaretAndNoneOnAComment(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "let count = 1; count; // note\n";
    Path path = Files.writeString(dir.resolve("a.js"), text);
    Project project = ProjectManager.getInstance().openProject(dir);
    Document document = PsiDocumentManager.getInstance(project)
      .getDocument(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())));
    assertInstanceOf(JSShowTypeInfoAction.class, ActionManager.getInstance().getAction("JSShowTypeInfo"));

    assertEquals("Number", JSShowTypeInfoAction.getExpressionTypeText(editor(project, document, text.indexOf("count;") + 2)));
    assertNull(JSShowTypeInfoAction.getExpressionTypeText(editor(project, document, text.indexOf("note"))));
  }

  @Test
  void theWrittenReturnTypeOfTheSelectedCall(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "function f(): boolean { return true; }\nlet b = f();\n";
    Path path = Files.writeString(dir.resolve("a.ts"), text);
    Project project = ProjectManager.getInstance().openProject(dir);
    Document document = PsiDocumentManager.getInstance(project)
      .getDocument(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())));
    int start = text.indexOf("f();");
    SelectionModel selection = TestElements.of(SelectionModel.class, Map.of("hasSelection", true, "getSelectionStart", start,
                                                                            "getSelectionEnd", start + 3));
    Editor editor = TestElements.of(Editor.class, Map.of("getDocument", document, "getProject", project, "getSelectionModel", selection,
                                                         "getCaretModel", TestElements.of(CaretModel.class, Map.of("getOffset", start))));

    assertEquals("boolean", JSShowTypeInfoAction.getExpressionTypeText(editor));
  }

  @Test
  void theInferredTypeOfTheVariableAtTheCaret(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "let k = 5;\nlet count = 5;\nlet copy = count;\n";
    Path path = Files.writeString(dir.resolve("a.js"), text);
    Project project = ProjectManager.getInstance().openProject(dir);
    Document document = PsiDocumentManager.getInstance(project)
      .getDocument(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())));

    assertEquals("Number", JSShowTypeInfoAction.getExpressionTypeText(editor(project, document, text.indexOf("k ="))));
    assertEquals("Number", JSShowTypeInfoAction.getExpressionTypeText(editor(project, document, text.indexOf("count;") + 2)));
  }

  private static Editor editor(Project project, Document document, int caret) {
    return TestElements.of(Editor.class, Map.of("getDocument", document, "getProject", project,
                                                "getCaretModel", TestElements.of(CaretModel.class, Map.of("getOffset", caret))));
  }
}
