/*
 * Parses JavaScript and TypeScript, either from text through PsiFileFactory or from files written
 * into a project opened on disk, and checks evaluated types and reference resolve. The test file
 * types are registered once before all tests. find walks the AST by hand in document order,
 * parents before children, so list indexes in the tests follow the order names appear in the
 * source. Further tests check three things: resolving the context of this inside an object literal
 * assigned to an indexed place does not throw, and the possible-functions query ends on two
 * mutually referring typeof declarations.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Types and local resolve on a JavaScript file parsed through the registered parser definition. */
class JSLocalTypesAndResolveTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /**
   * getInstance(null) passes no project; the file's language comes from the argument rather than
   * from the file name.
   */
  private static PsiFile parse(String text) {
    return PsiFileFactory.getInstance(null).createFileFromText("a.js", JavascriptLanguage.INSTANCE, text);
  }

  /**
   * Collects every descendant of element that is an instance of aClass; element itself is not
   * included. Each AST child's PSI is tested before its own children, siblings left to right. For
   * "var x = 1; var y = 2;" the variables come as x, then y.
   */
  private static <T> List<T> find(PsiElement element, Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (ASTNode child = element.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (aClass.isInstance(child.getPsi())) result.add(aClass.cast(child.getPsi()));
      result.addAll(find(child.getPsi(), aClass));
    }
    return result;
  }

  /**
   * Takes the first variable named variable and evaluates its initializer's type in the file.
   * Returns that type's text, or null when no type is found; a missing name fails the test through
   * orElseThrow.
   */
  private static String typeOf(PsiFile file, String variable) {
    JSVariable v = find(file, JSVariable.class).stream().filter(it -> variable.equals(it.getName())).findFirst().orElseThrow();
    JSType type = JSTypeEvaluator.evaluateType(v.getInitializer(), file);
    return type == null ? null : type.getTypeText();
  }

  @Test
  void literalsOperatorsAndACallOfALocalFunctionHaveTheirTypes() {
    PsiFile file = parse("var a = 1; var b = 's'; var c = 1 + 2; var d = 's' + 1; var e = 1 < 2;\nfunction f() { return 1 }\nvar g = f();");
    // 1 + 2 stays Number while 's' + 1 becomes String, and g takes the Number that f returns.
    assertEquals(List.of("Number", "String", "Number", "String", "Boolean", "Number"),
                 List.of("a", "b", "c", "d", "e", "g").stream().map(name -> typeOf(file, name)).toList());
  }

  @Test
  void topLevelNamesOfAJsFileResolveAfterAResolveInATsFile(@TempDir Path dir) throws IOException {
    Files.writeString(dir.resolve("a.ts"), "var n = 1;\nn + 1;\n");
    Files.writeString(dir.resolve("b.js"), "var x = 1;\nfunction f() { return x }\nf();\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    for (String name : List.of("a.ts", "b.js")) {
      PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile()));
      List<JSReferenceExpression> refs = find(file, JSReferenceExpression.class);
      assertFalse(refs.isEmpty(), name);
      for (JSReferenceExpression ref : refs) assertNotNull(ref.resolve(), name + ": " + ref.getText());
    }
  }

  @Test
  void aReferenceResolvesToTheNearestLocalDeclarationOfItsName() {
    PsiFile file = parse("var x = 1; var y = 2;\nfunction f(y) { return y + x + z }\nf(x);");
    List<JSReferenceExpression> refs = find(file, JSReferenceExpression.class);
    List<JSVariable> vars = find(file, JSVariable.class);
    // Names follow the source: y, x and z in f's body, then f and x in the call f(x).
    assertEquals(List.of("y", "x", "z", "f", "x"), refs.stream().map(JSReferenceExpression::getReferenceName).toList());
    // the parameter y hides the file's y
    assertSame(find(file, JSParameter.class).get(0), refs.get(0).resolve());
    // vars.get(0) is the file-level x, the first variable in source order.
    assertSame(vars.get(0), refs.get(1).resolve());
    // z is declared nowhere, so it resolves to nothing.
    assertNull(refs.get(2).resolve());
    assertSame(find(file, JSFunction.class).get(0), refs.get(3).resolve());
    assertSame(vars.get(0), refs.get(4).resolve());
  }

  @Test
  void anUndeclaredAssignedNameResolvesToItsAssignmentOutsideStrictCodeOnly() {
    String script = "count = 0;\ncount++;\nconsole.log(count);";
    List<JSReferenceExpression> loose = find(parse(script), JSReferenceExpression.class);
    // The 'use strict' line is a lone string literal and adds no references, so the indexes line
    // up between the two lists.
    List<JSReferenceExpression> strict = find(parse("'use strict';\n" + script), JSReferenceExpression.class);
    // The walk yields count, console.log, console, count after the first count. Indexes 1 and 4
    // are therefore the reads in count++ and in the log call.
    for (int i : new int[]{1, 4}) {
      assertEquals("count", loose.get(i).getText());
      // Outside strict code both reads resolve to the element holding the first count, the parent
      // of reference 0.
      assertSame(loose.get(0).getParent(), loose.get(i).resolve());
      assertNull(strict.get(i).resolve());
    }
  }

  @Test
  void theContextOfThisInAnObjectLiteralAssignedToAnIndexedPlaceIsResolvedWithoutACast() {
    // The same this is checked through ContextResolver here and through JSContextResolver below;
    // the only requirement is that neither throws.
    JSThisExpression self = find(parse("obj[key] = { f: function () { this; } };"), JSThisExpression.class).get(0);
    assertDoesNotThrow(() -> new ContextResolver(self).getQualifierAsString());
  }

  @Test
  void theJSContextOfThisInAnObjectLiteralAssignedToAnIndexedPlaceIsResolvedWithoutACast() {
    JSThisExpression self = find(parse("obj[key] = { f: function () { this; } };"), JSThisExpression.class).get(0);
    assertDoesNotThrow(() -> JSContextResolver.resolveContext(self));
  }

  @Test
  void typeQueriesOfTwoVariablesReferringToEachOtherEndWithAVisitedSetGiven() {
    // Each variable's declared type is typeof the other, so following one leads back to the first.
    // Passing a visited set is what the query ends on, and it finds no functions.
    PsiFile file = PsiFileFactory.getInstance(null).createFileFromText("a.ts", JavaScriptSupportLoader.TYPESCRIPT,
                                                                       "declare var a: typeof b;\ndeclare var b: typeof a;");
    JSVariable a = find(file, JSVariable.class).get(0);
    assertTrue(JSPsiImplUtils.calculatePossibleFunctions(a, null, new HashSet<>()).isEmpty());
  }
}
