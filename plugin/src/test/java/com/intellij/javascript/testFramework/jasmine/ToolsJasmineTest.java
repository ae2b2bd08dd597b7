package com.intellij.javascript.testFramework.jasmine;

import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.javascript.testFramework.TestFileStructureManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.index.JSFileIndexerFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.ui.JsTestFileIndexer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Jasmine-style structure of a test file: its describe suites and it/test specs, and where a place sits in them. The
 * tree's parser makes no PSI children from JS text here, so the file's calls are test elements in the shape the parser
 * gives: {@code callee('name', function () { ...calls })}.
 */
class ToolsJasmineTest {
  /** A call {@code qualifier.callee('name', function () { body })} over [start, end), its body holding the given calls. */
  private static JSCallExpression call(String qualifier, String callee, String name, int start, int end, PsiElement... body) {
    Map<String, Object> ref = new HashMap<>();
    ref.put("getReferenceName", callee);
    if (qualifier != null) ref.put("getQualifier", TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", qualifier)));
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", true, "getStringValue", name));
    Map<String, Object> function = new HashMap<>();
    Map<String, Object> answers = new HashMap<>(Map.of("getMethodExpression", TestElements.of(JSReferenceExpression.class, ref),
                                                       "getArguments", new JSExpression[]{literal},
                                                       "getTextRange", new TextRange(start, end),
                                                       "getFirstChild", TestElements.of(JSExpression.class, function)));
    linked(function, body);
    JSCallExpression call = TestElements.of(JSCallExpression.class, answers);
    ANSWERS.put(call, answers);
    return call;
  }

  /** Gives the parent whose answers are {@code parent} the children in order. */
  private static void linked(Map<String, Object> parent, PsiElement... children) {
    for (int i = children.length - 1; i >= 0; i--) {
      if (i == 0) parent.put("getFirstChild", children[0]);
      else sibling(children[i - 1], children[i]);
    }
  }

  private static final Map<PsiElement, Map<String, Object>> ANSWERS = new HashMap<>();

  private static void sibling(PsiElement element, PsiElement next) {
    ANSWERS.get(element).put("getNextSibling", next);
  }

  @Test
  void suitesAndSpecsAreFoundNestedAndThePathAtASpecNamesItsSuites() {
    // describe('outer', function () {            0..200
    //   it('adds', function () {});              10..40
    //   describe('inner', function () {          50..190
    //     test('subtracts', function () {});     60..90
    //   });
    // });
    // foo.it('not a spec', function () {});      210..240
    JSCallExpression subtracts = call(null, "test", "subtracts", 60, 90);
    JSCallExpression inner = call(null, "describe", "inner", 50, 190, subtracts);
    JSCallExpression adds = call(null, "it", "adds", 10, 40);
    JSCallExpression outer = call(null, "describe", "outer", 0, 200, adds, inner);
    JSCallExpression qualified = call("foo", "it", "not a spec", 210, 240);
    Map<String, Object> fileAnswers = new HashMap<>();
    linked(fileAnswers, outer, qualified);
    JSFile file = TestElements.of(JSFile.class, fileAnswers);

    // the registered test file indexer marks the file as a test file
    JSFileIndexerFactory indexer = Arrays.stream(JSFileIndexerFactory.EP_NAME.getExtensions())
      .filter(JsTestFileIndexer.Factory.class::isInstance).findFirst().orElseThrow();
    List<String> marked = new ArrayList<>();
    JSSymbolUtil.JavaScriptSymbolProcessorEx builder = (JSSymbolUtil.JavaScriptSymbolProcessorEx)Proxy.newProxyInstance(
      JSSymbolUtil.JavaScriptSymbolProcessorEx.class.getClassLoader(), new Class<?>[]{JSSymbolUtil.JavaScriptSymbolProcessorEx.class},
      (proxy, method, args) -> {
        marked.add(method.getName());
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
      });
    indexer.createVisitor(null, builder, file);
    assertEquals(List.of("setIsTestFile"), marked);

    JasmineFileStructure structure = JasmineFileStructureBuilder.getInstance().fetchCachedTestFileStructure(file);
    assertEquals(1, structure.getElements().size());
    JasmineSuiteStructure outerSuite = (JasmineSuiteStructure)structure.getElements().get(0);
    assertEquals(List.of("adds", "inner"), outerSuite.getChildren().stream().map(AbstractJasmineElement::getName).toList());

    JsTestElementPath spec = structure.findTestElementPath(new TextRange(70, 71));
    assertEquals(List.of("outer", "inner"), spec.getSuiteNames());
    assertEquals("subtracts", spec.getTestName());
    assertSame(subtracts, spec.getTestElement());
    // a place in a suite but in none of its specs is the suite itself
    JsTestElementPath suite = structure.findTestElementPath(new TextRange(100, 110));
    assertEquals(List.of("outer", "inner"), suite.getSuiteNames());
    assertNull(suite.getTestName());
    // a call on a qualifier is no spec
    assertNull(structure.findTestElementPath(new TextRange(220, 221)));

    assertSame(subtracts, structure.findPsiElement(List.of("outer", "inner", "subtracts"), null));
    assertSame(inner, structure.findPsiElement(List.of("outer", "inner"), null));
    // a test name names a spec, not a suite
    assertNull(structure.findPsiElement(List.of("outer"), "inner"));
    assertNull(structure.findPsiElement(List.of("outer", "adds"), "subtracts"));
    assertTrue(TestFileStructureManager.fetchTestFileStructurePackByJsFile(TestElements.of(JSFile.class, Map.of())).isEmpty());
  }
}
