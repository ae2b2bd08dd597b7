/*
 * Runs registered JavaScript and TypeScript intentions end to end on real files. Each table row
 * writes its source into a temporary project directory, finds the PSI leaf under the caret marker,
 * checks availability and invokes the intention through reflection inside a write command. The
 * resulting text is read back from disk and compared with the row's expected text. Failing rows
 * are gathered into a list, so one run reports every mismatch; a second table lists places where
 * availability must be false.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each registered intention, invoked at a caret on its input in a file of a project on disk, writes its change into the file. */
class RegisteredJSIntentionsInvokeTest {
  /** Intention class, file name, text with the caret, the file's text after the intention. */
  private static final String[][] INTENTIONS = {
    {"JSSwapMethodCallArgumentsIntention", "a.js", "function span(a, b) {}\nspan(3<caret>, 9);", "function span(a, b) {}\nspan(9, 3);"},
    {"JSStringConcatenationToES6TemplateIntention", "a.js", "var user = 1; var s = 'user: ' <caret>+ user;", "var user = 1; var s = `user: ${user}`;"},
    {"JSStringConcatenationToES6TemplateIntention", "b.js", "var x = 5; var s = 'co<caret>st ${x}';", "var x = 5; var s = `cost $\\{x}`;"},
    {"JSReplaceForEachWithForOfIntention", "a.js", "[1, 2].for<caret>Each(function (x) { f(x); });", "for (const x of [1, 2]) { f(x); }"},
    {"JSNullPropagationIntention", "a.js", "var box = {}; var w = box <caret>? box.width : undefined;", "var box = {}; var w = box?.width;"},
    {"JSConvertParametersToObjectIntention", "a.js", "function area(<caret>w, h) { return w * h; }\narea(2, 3);",
      "function area({w, h}) { return w * h; }\narea({w : 2, h : 3});"},
    {"JSNamedToFunctionExpressionIntention", "a.js", "function <caret>f() {}", "const  f = () => {};"},
    {"JSXChangeAttributeQuotesIntention", "a.jsx", "var x = <img alt=\"lo<caret>go\"/>;", "var x = <img alt={\"logo\"}/>;"},
    {"JSReplaceForOfWithIndexedIntention", "a.js", "f<caret>or (const v of [1, 2]) { f(v); }",
      "for (let i = 0; i < [1, 2].length; i++){let v = [1, 2][i]; f(v); }"},
    {"JSNamedToFunctionExpressionIntention", "b.js", "function <caret>count() { return arguments.length; }",
      "const  count = function (){ return arguments.length; };"},
    {"JSStringConcatenationToES6TemplateIntention", "c.js", "const s = 'total: ' <caret>+ n + ' (' + n * 2 + ')';",
      "const s = `total: ${n} (` + n * 2 + ')';"},
    {"JSCreateSwitchBranchesIntention", "a.ts", "enum Color { Red, Green, Blue }\nfunction f(c: Color) {\n  switch (<caret>c) { case Color.Red: return 1; }\n}",
      "enum Color { Red, Green, Blue }\nfunction f(c: Color) {\n  switch (c) {case Color.Green: break;case Color.Blue: break; case Color.Red: return 1; }\n}"},
    {"JSConvertToForEachIntention", "d.js", "const xs = [1, 2, 3];\nlet t = 0;\nf<caret>or (let k in xs) { t += xs[k]; }",
      "const xs = [1, 2, 3];\nlet t = 0;\nxs.forEach(element => { t += element; });"},
    {"TypeScriptParameterPropertyToFieldIntention", "a.ts", "class P {\n  constructor(pri<caret>vate x: number) {}\n}",
      "class P {\n  private x: number;constructor(x: number) {this.x = x;}\n}"},
    {"JSReplaceForOfWithIndexedIntention", "e.js", "f<caret>or (const [k, v] of [[1, 2]]) { f(k, v); }",
      "for (let i = 0; i < [[1, 2]].length; i++){let [k, v] = [[1, 2]][i]; f(k, v); }"},
    {"JSReplaceForOfWithIndexedIntention", "f.js", "f<caret>or (const x of [1]) f(x);", "for (let i = 0; i < [1].length; i++){let x = [1][i];f(x);}"},
    {"JSNullPropagationIntention", "g.js", "var n = list <caret>? list.size() : undefined;", "var n = list?.size();"},
    {"JSNullPropagationIntention", "h.js", "var n = arr <caret>? arr[0] : undefined;", "var n = arr?.[0];"},
    {"JSNamedToFunctionExpressionIntention", "k.js", "class K { r<caret>un() { return 1; } }", "class K { run = () => 1; }"},
    {"JSNamedToFunctionExpressionIntention", "m.js", "export default function <caret>main(argv) { return argv.length; }\nmain([]);",
      "const  main = argv => argv.length;export default main\nmain([]);"},
    {"JSStringConcatenationToES6TemplateIntention", "t.js", "const s = `v=${v}` <caret>+ ', twice ' + v * 2;",
      "const s = `v=${v}, twice ` + v * 2;"},
    {"JSReplaceForEachWithForOfIntention", "r.js", "[1, 2].for<caret>Each(function (x) { if (x) return g(x); f(x); });",
      "for (const x of [1, 2]) { if (x) {\ng(x);\ncontinue;\n} f(x); }"},
    {"JSStringConcatenationToES6TemplateIntention", "u.js", "var s = a + b <caret>+ 'px';", "var s = `${a + b}px`;"},
    {"JSStringConcatenationToES6TemplateIntention", "v.js", "var s = 'a`b' <caret>+ c;", "var s = `a\\`b${c}`;"},
  };
  /** Intention class, file name, text with the caret where the intention is not offered. */
  private static final String[][] NOT_OFFERED = {
    {"JSXChangeAttributeQuotesIntention", "b.jsx", "var x = <img alt={'lo<caret>go'}/>;"},
    {"JSConvertParametersToObjectIntention", "b.js", "function f({<caret>a, b}, [c]) {}\nf({a: 1, b: 2}, [3]);"},
    {"JSConvertToForEachIntention", "n.js", "const xs = [1], ys = [2];\nf<caret>or (let k in xs) { f(ys[k]); }"},
    {"JSConvertToForEachIntention", "p.js", "const xs = [1];\nf<caret>or (let k in xs) { function g() { return xs[k]; } g(); }"},
  };

  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once before both tests and before any file is looked up, so the files written later are
    // resolved with the file types this call registers.
    JSFileTypesForTests.register();
  }

  @Test
  void eachOfferedIntentionChangesTheFileOnDisk(@TempDir Path dir) throws Exception {
    // Rows that share a file name, such as a.js, overwrite the same file in turn, so each row
    // starts from its own text.
    Project project = ProjectManager.getInstance().openProject(dir);
    List<String> wrong = new ArrayList<>();
    for (String[] row : INTENTIONS) {
      // The marker is stripped before writing; its index in the marked text equals the caret
      // offset in the written text, because only the characters before it count. For "function
      // <caret>f() {}" the offset is 9, the f of the name.
      Path path = Files.writeString(dir.resolve(row[1]), row[2].replace("<caret>", ""));
      PsiElement element = elementAtCaret(project, path, row[2]);
      // The editor wraps the document bound to the parsed file, so the intention edits the same
      // text the PSI was built from.
      Editor editor = EditorFactory.getInstance().createEditor(
        PsiDocumentManager.getInstance(project).getDocument(element.getContainingFile()));
      Object intention = registered(row[0]);
      // Availability is recorded, but invoke still runs when it is false; such a row is reported
      // by the check below rather than skipped.
      boolean offered = isAvailable(intention, project, element);
      // Invoke changes the document and PSI, which the platform allows only inside a write action.
      WriteCommandAction.runWriteCommandAction(project, () -> {
        try {
          // Reflection is used because intentions are held as plain Object; getMethod needs a
          // public invoke with exactly these three parameter types.
          intention.getClass().getMethod("invoke", Project.class, Editor.class, PsiElement.class).invoke(intention, project, editor, element);
        }
        catch (ReflectiveOperationException e) {
          // When the intention itself throws, getCause is that exception; the failure is logged
          // and the row still goes on to the text comparison.
          wrong.add(row[0] + " throws " + e.getCause());
        }
      });
      // The text is read from disk, not from the document, so a row passes only if the change has
      // been written to the file.
      String text = Files.readString(path);
      // A row fails if the intention was not offered or if the disk text differs in any character,
      // whitespace included, such as the double space in "const  f".
      if (!offered || !row[3].equals(text)) wrong.add(row[0] + " offered " + offered + " gives " + text);
    }
    // Comparing with an empty list prints every collected message when the test fails.
    assertEquals(List.of(), wrong);
  }

  @Test
  void noIntentionIsOfferedWhereItWouldSpoilTheCode(@TempDir Path dir) throws Exception {
    Project project = ProjectManager.getInstance().openProject(dir);
    List<String> offered = new ArrayList<>();
    for (String[] row : NOT_OFFERED) {
      Path path = Files.writeString(dir.resolve(row[1]), row[2].replace("<caret>", ""));
      // Only availability is asked here; nothing is invoked, so the files stay as written.
      if (isAvailable(registered(row[0]), project, elementAtCaret(project, path, row[2]))) offered.add(row[0]);
    }
    assertEquals(List.of(), offered);
  }

  private static PsiElement elementAtCaret(Project project, Path path, String textWithCaret) {
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    // The marker's index in the marked text is the same position in the written text, and the leaf
    // covering that offset is returned.
    return file.findElementAt(textWithCaret.indexOf("<caret>"));
  }

  private static Object registered(String intentionClass) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Matches on the simple class name and takes the first registered instance; orElseThrow fails
    // the test for a name that is not registered.
    return registry.getExtensions("com.intellij.intentionAction").stream().map(registry::getInstance)
      .filter(i -> i.getClass().getSimpleName().equals(intentionClass)).findFirst().orElseThrow();
  }

  private static boolean isAvailable(Object intention, Project project, PsiElement element) throws ReflectiveOperationException {
    // Availability is asked without an editor: null is passed here, while invoke above gets a real
    // one.
    return (Boolean)intention.getClass().getMethod("isAvailable", Project.class, Editor.class, PsiElement.class)
      .invoke(intention, project, null, element);
  }
}
