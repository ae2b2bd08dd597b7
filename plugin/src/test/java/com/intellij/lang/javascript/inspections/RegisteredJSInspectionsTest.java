/*
 * Runs each row of two tables against the registered extensions. Inspection rows are found by
 * their shortName attribute; the visitor is walked over every AST node of a parsed file and must
 * report at least once for the faulty text and never for the clean one. Intention rows are found
 * by simple class name, and isAvailable is called by reflection on the element at the caret.
 * Failures are gathered as strings and compared with an empty list at the end, so one run names
 * every failing row. The registry and default project are shared statics, and the file types are
 * registered once before all tests.
 */
package com.intellij.lang.javascript.inspections;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each registered JavaScript inspection, walked over a parsed file as the host walks it, reports its fault in a file that
 * has it and nothing in one that does not; each registered intention is available at a caret on its input and not elsewhere.
 */
class RegisteredJSInspectionsTest {
  /**
   * Runs before any parse, which needs the file type for a.js, a.jsx and a.ts to be a registered
   * language file type.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /** Short name, file name, text with the fault, text without it. */
  private static final String[][] INSPECTIONS = {
    {"JSRemoveUnnecessaryParentheses", "a.js", "var a = (1);", "var a = (1 + 2) * 3;"},
    {"JSBitwiseOperatorUsage", "a.js", "var a = 1, b = 2; if (a & b) {}", "var a = 1, b = 2; if (a && b) {}"},
    {"JSLastCommaInArrayLiteral", "a.js", "var a = [1, 2,];", "var a = [1, 2];"},
    {"JSLastCommaInObjectLiteral", "a.js", "var o = {a: 1,};", "var o = {a: 1};"},
    {"JSJQueryEfficiency", "a.js", "$('#id .cls');", "$('#id');"},
    {"JSDeclarationsAtScopeStart", "a.js", "function f() { f(); var a = 1; }", "function f() { var a = 1; f(); }"},
    {"ES6ConvertRequireIntoImport", "a.js", "var a = require('a');", "var a = load('a');"},
    {"ES6ConvertVarToLetConst", "a.js", "var a = 1;", "let a = 1;"},
    {"JSClosureCompilerSyntax", "a.jsx", "function f(...a, b) {}", "function f(a, ...b) {}"},
    {"JSComparisonWithNaN", "a.js", "var a = 1; if (a === NaN) {}", "var a = 1; if (isNaN(a)) {}"},
    {"ES6AwaitOutsideAsyncFunction", "a.js", "function f() { var x = await g(); }", "async function f() { var x = await g(); }"},
    {"ES6ShorthandObjectProperty", "a.js", "var a = 1; var o = {a: a};", "var a = 1; var o = {b: a};"},
    {"JSUnresolvedLibraryURL", "a.js", "var u = 'http://example.com/lib.js';", "var u = 'lib.js';"},
    {"JSStringConcatenationToES6Template", "a.js", "var a = 1; var s = 'a' + a;", "var s = 1 + 2;"},
    {"ES6ClassMemberInitializationOrder", "a.js", "class C { a = this.b; b = 1; }", "class C { b = 1; a = this.b; }"},
    {"JSConstructorReturnsPrimitive", "a.js", "function Foo() { return 1; }", "function Foo() { return {}; }"},
    {"JSConstructorReturnsPrimitive", "a.js", "function P(y) { if (!y) return; return 0; }", "function P(y) { if (!y) return; this.y = y; }"},
    {"ES6ConvertToForOf", "a.js", "var arr = [1, 2];\nfor (var i in arr) {\n  f(arr[i]);\n}", "var o = {a: 1};\nfor (var k in o) {\n  f(k);\n}"},
    {"JSSwitchVariableDeclarationIssue", "a.js", "switch (x) { case 1: var a = 1; break; case 2: a = 2; }",
      "switch (x) { case 1: var a = 1; a = 2; }"},
    {"JSSwitchVariableDeclarationIssue", "a.js", "function f(n) { switch (n) { case 1: let a = 1; return a; case 2: a = 2; return a; } }",
      "function f(n) { switch (n) { case 1: { const a = 1; return a; } case 2: { const a = 2; return a; } } }"},
    {"JSPotentiallyInvalidConstructorUsage", "a.js", "function Foo() { this.a = 1; }\nFoo();", "function Foo() { this.a = 1; }\nnew Foo();"},
    {"JSUnusedGlobalSymbols", "a.js", "function unused() {}", "function used() {}\nused();"},
    {"JSUnusedGlobalSymbols", "a.ts", "enum Kind { Food, Tool }\nfoo();\nKind.Tool;", "enum Kind { Food, Tool }\nfoo();\nKind.Tool; Kind.Food;"},
    {"JSObjectNullOrUndefined", "a.js", "var a = null; a.foo();", "var a = {foo() {}}; a.foo();"},
    {"JSObjectNullOrUndefined", "a.js", "function f() { let o = null; return o.a; }", "function f() { let o = null; o = {a: 1}; return o.a; }"},
    {"JSObjectNullOrUndefined", "a.js", "let o = null;\no.a;\nwhile (o !== null) { o.a; }", "let o = null;\nwhile (o !== null) { o.a; }"},
    {"ES6MissingAwait", "a.js", "async function g() {}\nasync function f() { g(); }",
      "async function g() {}\nasync function f() { var x = await g(); }"},
    {"ES6MissingAwait", "a.js", "class C { async g() {}\nasync f() { this.g(); } }", "class C { async g() {}\nasync f() { var x = await this.g(); } }"},
  };
  /** Intention class, file name, text with the caret on its input, text with the caret elsewhere. */
  private static final String[][] INTENTIONS = {
    {"JSReplaceForEachWithForOfIntention", "a.js", "[1, 2].for<caret>Each(function (x) { f(x); });", "[1, 2].ma<caret>p(function (x) { f(x); });"},
    {"JSReplaceForEachWithIndexedIntention", "a.js", "[1, 2].for<caret>Each(function (x) { f(x); });", "[1, 2].ma<caret>p(function (x) { f(x); });"},
    {"JSReplaceForOfWithIndexedIntention", "a.js", "for (const x o<caret>f [1, 2]) { f(x); }", "for (const x of [1, 2]) { f<caret>(x); }"},
    {"JSConvertToForEachIntention", "a.js", "var arr = [1];\nf<caret>or (var i in arr) { f(arr[i]); }", "var arr = [1];\nfor (var i in arr) { f(<caret>i); }"},
    {"JSNullPropagationIntention", "a.js", "var a = {}; var b = a <caret>? a.b : undefined;", "var a = {}; var b = a <caret>? 1 : 2;"},
    {"JSNamedToFunctionExpressionIntention", "a.js", "function <caret>f() {}", "var <caret>f = 1;"},
    {"JSStringConcatenationToES6TemplateIntention", "a.js", "var a = 1; var s = 'a' <caret>+ a;", "var a = 1; var s = 1 <caret>+ a;"},
    {"JSConvertParametersToObjectIntention", "a.js", "function f(<caret>a, b) {}", "function f() {<caret>}"},
    {"JSEditObjectLiteralPropertiesIntention", "a.js", "var o = <caret>{a: 1};", "var o = <caret>{};"},
    {"TypeScriptParameterPropertyToFieldIntention", "a.ts", "class C { constructor(private <caret>a: number) {} }",
      "class C { constructor(<caret>a: number) {} }"},
    {"JSSwapMethodCallArgumentsIntention", "a.js", "function f(a, b) {}\nf(1<caret>, 2);", "function f(a) {}\nf(1<caret>);"},
  };

  /**
   * Static, so every row's lookup goes through the same registry instance.
   */
  private static final PluginDescriptorRegistry REGISTRY = PluginDescriptorRegistry.getInstance();
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * The extension picks the dialect: a.ts and a.jsx parse differently from a.js. The cast throws
   * if the name maps to a type that is not a language file type.
   */
  private static PsiFile parse(String name, String text) {
    LanguageFileType type = (LanguageFileType)FileTypeRegistry.getInstance().getFileTypeByFileName(name);
    return PsiFileFactory.getInstance(PROJECT).createFileFromText(name, type.getLanguage(), text);
  }

  /**
   * A depth-first pre-order walk that visits every node, leaves and whitespace included, so
   * visitors that act on leaf tokens are reached too. The recursion is as deep as the tree.
   */
  private static void walk(ASTNode node, PsiElementVisitor visitor) {
    node.getPsi().accept(visitor);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) walk(child, visitor);
  }

  private static int problems(LocalInspectionTool inspection, String name, String text) {
    PsiFile file = parse(name, text);
    // The holder is bound to the parsed file, and onTheFly is true.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(PROJECT), file, true);
    walk(file.getNode(), inspection.buildVisitor(holder, true));
    // Only the count matters: a row passes on one or more problems for its faulty text, whatever
    // they are.
    return holder.getResults().size();
  }

  private static boolean available(Object intention, String name, String text) throws Exception {
    // The marker is removed before parsing. Its index in the marked text is also the caret offset
    // in the stripped text, because only the text before it counts. For example, "function
    // <caret>f() {}" gives 9, which is the f in "function f() {}".
    PsiFile file = parse(name, text.replace("<caret>", ""));
    PsiElement element = file.findElementAt(text.indexOf("<caret>"));
    // Called by reflection because the instance is typed Object here. The editor is null, so an
    // intention whose isAvailable uses the editor would fail here.
    return (Boolean)intention.getClass().getMethod("isAvailable", Project.class, Editor.class, PsiElement.class)
      .invoke(intention, PROJECT, null, element);
  }

  @Test
  void eachInspectionReportsItsFaultAndEachIntentionIsOfferedOnItsInput() throws Exception {
    JSRootConfiguration.getInstance(PROJECT).unsetLanguageLevel(); // the default level: other tests store theirs in this project
    List<String> wrong = new ArrayList<>();
    for (String[] row : INSPECTIONS) {
      // The first extension whose shortName attribute equals the row's name. An unregistered name
      // throws NoSuchElementException. Rows that repeat a name each do the lookup again.
      LocalInspectionTool inspection = REGISTRY.getExtensions("com.intellij.localInspection").stream()
        .filter(r -> row[0].equals(r.attributes.get("shortName"))).map(r -> (LocalInspectionTool)REGISTRY.getInstance(r))
        .findFirst().orElseThrow();
      // A faulty text that reports nothing, or a clean text that reports anything, adds a line
      // such as "JSComparisonWithNaN reports 0 and 0".
      int bad = problems(inspection, row[1], row[2]), good = problems(inspection, row[1], row[3]);
      if (bad == 0 || good != 0) wrong.add(row[0] + " reports " + bad + " and " + good);
    }
    for (String[] row : INTENTIONS) {
      // Instances are created one by one until the first whose simple class name matches, and a
      // missing name throws.
      Object intention = REGISTRY.getExtensions("com.intellij.intentionAction").stream().map(REGISTRY::getInstance)
        .filter(i -> i.getClass().getSimpleName().equals(row[0])).findFirst().orElseThrow();
      boolean on = available(intention, row[1], row[2]), off = available(intention, row[1], row[3]);
      // The intention must be offered at the first caret and not at the second, or a line such as
      // "… is offered false and false" is added.
      if (!on || off) wrong.add(row[0] + " is offered " + on + " and " + off);
    }
    // Comparing with an empty list makes the failure message print every collected line at once.
    assertEquals(List.of(), wrong);
  }
}
