/*
 * Checks the type text that JSShowTypeInfoAction.getExpressionTypeText gives for code in files on
 * disk. Each test registers the JavaScript file types, writes a .js or .ts file into its temporary
 * directory and opens that directory as a project. It then reads the file's document through PSI
 * and passes an Editor made by TestElements from a map of method names to return values, with the
 * caret inside the expression of interest. JavaScript results come capitalised, such as Number,
 * and TypeScript ones as written, such as number.
 */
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
    // Each test calls register itself; the factory is added only on the first call.
    JSFileTypesForTests.register();
    String text = "let count = 1; count; // note\n";
    // The action must be registered under the id JSShowTypeInfo, not merely exist as a class.
    assertInstanceOf(JSShowTypeInfoAction.class, ActionManager.getInstance().getAction("JSShowTypeInfo"));

    // indexOf("count;") is 15, so the caret at 17 sits inside the usage of count, not its
    // declaration; in the next call the caret is on note inside the line comment, and no type
    // comes back.
    assertEquals("Number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.js", text, text.indexOf("count;") + 2)));
    assertNull(JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.js", text, text.indexOf("note"))));
  }

  @Test
  void aTypeScriptNumberReadsInLowerCase(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "let n: number = 1;\nlet m = n;";
    assertEquals("number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf('n'))));
  }

  @Test
  void aTypeScriptArrayTypedVariableIsItsArrayType(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "const names: string[] = [];\nconst first = names;\n";
    assertEquals("string[]", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf("names") + 2)));
  }

  @Test
  void anElementOfATypedArrayIndexedByALoopVariableIsTheElementType(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "interface Item { price: number }\nfunction f(items: Item[]) { for (let i = 0; i < 2; i++) { items[i]; } }\n";
    // The caret on the opening bracket of items[i] gives the array's element type Item.
    assertEquals("Item", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.indexOf("[i]"))));
  }

  @Test
  void aClassTypedVariableIsTheClass(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "class Box { w: number = 1; }\nconst bx: Box = new Box();\nconst c = bx;\n";
    assertEquals("Box", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf("bx") + 1)));
  }

  @Test
  void anObjectTypedVariableIsItsMembers(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "let o: { a: number; b?: string } = { a: 1 };\nlet c = o;\n";
    // The members print in braces, separated by a comma and a space instead of the written
    // semicolon, and b keeps its optional marker.
    assertEquals("{a: number, b?: string}", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf('o'))));
  }

  @Test
  void aMemberOfAnInterfaceOrObjectTypeHasItsWrittenType(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "interface P { name: string; greet(): boolean }\nfunction use(p: P) { let x = p.name; let y = p.greet(); }\n" +
                  "let o: { a: number } = { a: 1 };\nlet w = o.a;\n";
    // indexOf("name;") skips the declaration name: string and lands on p.name; indexOf("();")
    // likewise skips greet(): and lands on the call; the last a is the member in o.a.
    assertEquals("string", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.indexOf("name;"))));
    assertEquals("boolean", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.indexOf("();"))));
    assertEquals("number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf('a'))));
  }

  @Test
  void theWrittenReturnTypeOfTheSelectedCall(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "function f(): boolean { return true; }\nlet b = f();\n";
    // The first f(); is the call in let b = f();, and start + 3 selects exactly f().
    int start = text.indexOf("f();");
    Editor caretOnly = editorAt(dir, "a.ts", text, start);
    // The second editor reuses the document, project and caret model of the caret-only editor, so
    // it differs only in reporting a selection over f().
    SelectionModel selection = TestElements.of(SelectionModel.class, Map.of("hasSelection", true, "getSelectionStart", start,
                                                                            "getSelectionEnd", start + 3));
    Editor editor = TestElements.of(Editor.class, Map.of("getDocument", caretOnly.getDocument(), "getProject", caretOnly.getProject(),
                                                         "getSelectionModel", selection, "getCaretModel", caretOnly.getCaretModel()));

    assertEquals("boolean", JSShowTypeInfoAction.getExpressionTypeText(editor));
  }

  @Test
  void theInferredTypeOfTheVariableAtTheCaret(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "let k = 5;\nlet count = 5;\nlet copy = count;\n";
    // The caret on k in let k = 5 is on a declared name and still gives the inferred Number; the
    // first count; is the use in let copy = count, since the declaration reads count =.
    assertEquals("Number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.js", text, text.indexOf("k ="))));
    assertEquals("Number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.js", text, text.indexOf("count;") + 2)));
  }

  @Test
  void aFieldReachedThroughAClassTypedParameterIsItsTypeAndSoIsAnInheritedFieldOrSignature(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "class Box { w: number = 1; }\nclass Crate extends Box {}\ninterface P { name: string }\ninterface Q extends P {}\n" +
                  "function f(b: Box, c: Crate, q: Q) { return [b.w, c.w, q.name]; }\n";
    // The first w, is in b.w; the last w is c.w, reached through Crate extends Box; the last name
    // is q.name, reached through Q extends P.
    assertEquals("number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.indexOf("w,"))));
    assertEquals("number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf('w'))));
    assertEquals("string", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf("name"))));
  }

  @Test
  void aMemberOfAGenericTypeInAModuleHasItsTypeArgumentForItsTypeParameter(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "export class Item {}\nexport interface Box<T> { v: T }\nexport class Shelf<T> { things: T[] = []; first(): T { return this.things[0]; } }\n" +
                  "let b: Box<number> = null;\nlet x = b.v;\nlet s: Shelf<Item> = null;\nlet y = s.first();\nlet z = s.things;\n";
    // Each caret is on a member use (v of b.v, the parenthesis of s.first() and things of
    // s.things), so the results show T replaced by number or Item.
    assertEquals("number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf(".v") + 1)));
    assertEquals("Item", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf("();"))));
    assertEquals("Item[]", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.lastIndexOf("things"))));
  }

  @Test
  void theCallOfAFunctionValuedVariableIsItsReturnTypeAndACastItsType(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "export const add = (a: number, b: number): number => a + b;\nlet r = add(1, 2);\n" +
                  "export interface Dog { bark(): string; }\nlet pet: any = null;\nlet f = pet as Dog;\n";
    // The caret on the arguments of add(1, 2) gives the arrow function's written return type; the
    // caret on f in let f = pet as Dog gives the cast's type even though pet is any.
    assertEquals("number", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.indexOf("(1, 2)"))));
    assertEquals("Dog", JSShowTypeInfoAction.getExpressionTypeText(editorAt(dir, "a.ts", text, text.indexOf("f ="))));
  }

  /**
   * Writes the file, opens the directory as a project and reaches the document through the virtual
   * file system and the PSI file; every call opens the project anew.
   */
  private static Editor editorAt(Path dir, String name, String text, int caret) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    Project project = ProjectManager.getInstance().openProject(dir);
    Document document = PsiDocumentManager.getInstance(project)
      .getDocument(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())));
    return editor(project, document, caret);
  }

  /**
   * The editor answers only getDocument, getProject and getCaretModel, and the caret model answers
   * only getOffset.
   */
  private static Editor editor(Project project, Document document, int caret) {
    return TestElements.of(Editor.class, Map.of("getDocument", document, "getProject", project,
                                                "getCaretModel", TestElements.of(CaretModel.class, Map.of("getOffset", caret))));
  }
}
