/*
 * Runs the registered Generate actions end to end. Each test writes one source file into a
 * temporary folder, opens the folder as a project, and hands the action an event carrying that
 * project, the PSI file and a proxied editor. update decides whether the action is offered. When
 * it is, actionPerformed runs inside a write command and the file is read back from disk. The
 * expected texts show members inserted right before the class's closing brace, with bodies split
 * by newlines and not indented.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The registered Generate actions, run with the caret on a class of a file on disk, write every member inside that class. */
class JSGenerateMembersOnDiskTest {
  /**
   * Runs once before every test in this class, ahead of the first file being opened.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void generateConstructorAssignsEveryFieldInsideTheClass(@TempDir Path dir) throws Exception {
    assertEquals("class Point { x = 0; y = 0; constructor(x, y) {\nthis.x = x;\nthis.y = y;\n}}",
                 generate(dir, "a.js", "class Point { x = 0; y = 0; }", "JavaScriptGenerateConstructor"));
  }

  @Test
  void generateGetterAndSetterWritesBothInsideTheClass(@TempDir Path dir) throws Exception {
    assertEquals("class Box { _width = 1; get width() {\nreturn this._width;\n}set width(value) {\nthis._width = value;\n}}",
                 generate(dir, "a.js", "class Box { _width = 1; }", "JavaScriptGenerateGetSetAccessor"));
  }

  @Test
  void generateConstructorIsNotOfferedWhereTheClassHasOne(@TempDir Path dir) throws Exception {
    // The class already declares a constructor, so update disables the action and the helper
    // returns null.
    assertNull(generate(dir, "a.js", "class Point { constructor(x) { this.x = x; } }", "JavaScriptGenerateConstructor"));
  }

  @Test
  void generateConstructorInATypeScriptFileTypesItsParametersInLowerCase(@TempDir Path dir) throws Exception {
    assertEquals("class User { name: string; age: number; constructor(name: string, age: number) {\nthis.name = name;\nthis.age = age;\n}}",
                 generate(dir, "a.ts", "class User { name: string; age: number; }", "JavaScriptGenerateConstructor"));
  }

  @Test
  void generateConstructorInADerivedClassTakesTheBaseParametersFirstAndCallsSuper(@TempDir Path dir) throws Exception {
    // The base constructor's parameter comes first and is passed on through super, then the
    // derived field is assigned.
    assertEquals("class Base { constructor(id: number) {} }\nclass Item extends Base {\n  label: string;\n"
                 + "constructor(id: number, label: string) {\nsuper(id);\nthis.label = label;\n}}",
                 generate(dir, "a.ts", "class Base { constructor(id: number) {} }\nclass Item extends Base {\n  label: string;\n}",
                          "JavaScriptGenerateConstructor"));
    // A base without a constructor gives a bare super() call, and only the derived field becomes a
    // parameter.
    assertEquals("class Base {}\nclass Kid extends Base { n = 0; constructor(n) {\nsuper();\nthis.n = n;\n}}",
                 generate(dir, "b.js", "class Base {}\nclass Kid extends Base { n = 0; }", "JavaScriptGenerateConstructor"));
  }

  @Test
  void generateGetterAndSetterInATypeScriptFileTypesThemInLowerCase(@TempDir Path dir) throws Exception {
    assertEquals("class Tag { private _label: string; get label(): string {\nreturn this._label;\n}set label(value: string) {\nthis._label = value;\n}}",
                 generate(dir, "a.ts", "class Tag { private _label: string; }", "JavaScriptGenerateGetSetAccessor"));
  }

  /** The file's text after the action on the last class of the file; null when the action is not offered there. */
  private static String generate(Path dir, String name, String text, String actionId) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    Project project = ProjectManager.getInstance().openProject(dir);
    // The PSI file and its document come from the project, so the action edits the file that was
    // written to disk.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // The caret sits at the last occurrence of "class ", so in the two-class texts the derived
    // class is the target; e.g. in b.js it is the offset of class Kid.
    CaretModel caret = TestElements.of(CaretModel.class, Map.of("getOffset", text.lastIndexOf("class ")));
    Editor editor = TestElements.of(Editor.class, Map.of("getDocument", document, "getCaretModel", caret));
    // Project, PSI file and editor are supplied under these data keys.
    AnActionEvent event = new AnActionEvent(new HashMap<>(Map.of("project", project, "psi.File", file, "editor", editor)));
    AnAction action = ActionManager.getInstance().getAction(actionId);
    // update must run first, because it sets the presentation that the next line checks.
    action.update(event);
    if (!event.getPresentation().isEnabled()) return null;
    // Document and PSI changes require write access, which the write command provides.
    WriteCommandAction.runWriteCommandAction(project, () -> action.actionPerformed(event));
    return Files.readString(path);
  }
}
