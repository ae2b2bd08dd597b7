/*
 * Drives the registered JSTestStructureExtension over test elements that mimic a parsed file:
 * describe('outer') holds it('adds') and describe('inner'), and inner holds test('subtracts').
 * Each element's answers are kept in ANSWERS, so parent, first-child and next-sibling links can be
 * added after the elements exist. testFile then gives the file and its calls a language and a test
 * file type. The tests check what getChildren returns for a suite, a spec and the file, including
 * node classes and icons. They also check which default nodes filterChildren removes.
 */
package com.intellij.javascript.testing;

import com.intellij.icons.AllIcons;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.structureView.StructureViewExtension;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.structureView.JSStructureViewElement;
import com.intellij.lang.javascript.structureView.JSStructureViewElementBase;
import com.intellij.lang.typescript.structureView.TypeScriptStructureViewElement;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The test nodes the registered structure view extension adds to a test file's view, from the file's Jasmine-style
 * suites and specs, and the default nodes it drops under them. Calls are test elements in the shape the parser gives:
 * {@code callee('name', function () { ...calls })}.
 */
class ToolsJSTestStructureExtensionTest {
  /**
   * Answers of the file element, kept as a field so a test can change the file after the tree is
   * built, as the TypeScript test does when it removes the test file type.
   */
  private final Map<String, Object> myFile = new HashMap<>();

  /**
   * Builds a call whose method reference name is the callee and whose only argument is the quoted
   * name. Its first child is a function element, and the body calls are linked as that function's
   * children. The body calls must therefore be built first.
   */
  private JSCallExpression call(String callee, String name, PsiElement... body) {
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", true, "getStringValue", name));
    Map<String, Object> function = new HashMap<>();
    // A mutable copy is needed because testFile and later linked calls still put getParent,
    // getNextSibling, getContainingFile and getLanguage into this map.
    Map<String, Object> answers = new HashMap<>(Map.of(
      "getMethodExpression", TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", callee)),
      "getArguments", new JSExpression[]{literal},
      "getFirstChild", TestElements.of(JSExpression.class, function)));
    JSCallExpression call = TestElements.of(JSCallExpression.class, answers);
    // Registering the answers lets a later linked call, made when this call becomes a child, set
    // its parent and next sibling.
    ANSWERS.put(call, answers);
    linked(function, call, body);
    return call;
  }

  /** Gives the parent the children in order; each child's parent is {@code parent}. */
  private static void linked(Map<String, Object> answers, PsiElement parent, PsiElement... children) {
    // Every child must already be in ANSWERS; for one that is not, get returns null and the put
    // throws.
    for (int i = 0; i < children.length; i++) {
      ANSWERS.get(children[i]).put("getParent", parent);
      // The first child goes into the parent's answers, and each later child is chained from the
      // previous one's next sibling. The order of the arguments is therefore the order in the
      // tree.
      if (i == 0) answers.put("getFirstChild", children[0]);
      else ANSWERS.get(children[i - 1]).put("getNextSibling", children[i]);
    }
  }

  /**
   * Static, so entries from earlier tests stay in the map; each test builds new elements, so their
   * answers do not mix.
   */
  private static final Map<PsiElement, Map<String, Object>> ANSWERS = new HashMap<>();

  /**
   * Picks the first registered structureViewExtension instance that is a JSTestStructureExtension;
   * orElseThrow fails the test if none is registered.
   */
  private static StructureViewExtension extension() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.lang.structureViewExtension").stream()
      .map(registry::getInstance).filter(JSTestStructureExtension.class::isInstance).map(StructureViewExtension.class::cast)
      .findFirst().orElseThrow();
  }

  /** describe('outer', () => { it('adds'); describe('inner', () => { test('subtracts') }) }) in a file of the language. */
  private JSCallExpression[] testFile(Object language, JSTestFileType type) {
    // Built innermost first, because each call links the children passed to it.
    JSCallExpression subtracts = call("test", "subtracts");
    JSCallExpression inner = call("describe", "inner", subtracts);
    JSCallExpression adds = call("it", "adds");
    JSCallExpression outer = call("describe", "outer", adds, inner);
    // A null type leaves getTestFileType unanswered.
    if (type != null) myFile.put("getTestFileType", type);
    myFile.put("getLanguage", language);
    JSFile file = TestElements.of(JSFile.class, myFile);
    // Set after the file is made, since the answer is the file element itself.
    myFile.put("getContainingFile", file);
    ANSWERS.put(file, myFile);
    linked(myFile, file, outer);
    // Every call answers with the same file and language, which the TypeScript test relies on to
    // get TypeScript nodes.
    for (JSCallExpression call : List.of(subtracts, inner, adds, outer)) {
      ANSWERS.get(call).put("getContainingFile", file);
      ANSWERS.get(call).put("getLanguage", language);
    }
    // Order is outer, adds, inner, subtracts; the tests index into this array.
    return new JSCallExpression[]{outer, adds, inner, subtracts};
  }

  @Test
  void aSuiteShowsTheSuitesAndSpecsInsideItAndTheFileItsTopSuites() {
    JSCallExpression[] calls = testFile(JavaScriptSupportLoader.ECMA_SCRIPT_6, JSTestFileType.JASMINE);
    StructureViewExtension extension = extension();
    // the suite enclosing the element is descended into; what lies inside is shown without its own children
    StructureViewTreeElement[] nodes = extension.getChildren(calls[0]);
    // Only outer's direct children, adds and inner, are returned; subtracts, inside inner, is not.
    assertEquals(List.of(calls[1], calls[2]), Arrays.stream(nodes).map(StructureViewTreeElement::getValue).toList());
    assertEquals(List.of("adds", "inner"), Arrays.stream(nodes).map(n -> ((JSStructureViewElementBase)n).getPresentableText()).toList());
    // A spec gets the Test icon, and a suite gets the TestGroup icon.
    assertSame(AllIcons.Nodes.Test, ((JSStructureViewElementBase)nodes[0]).getPresentation().getIcon(false));
    assertSame(AllIcons.Nodes.TestGroup, ((JSStructureViewElementBase)nodes[1]).getPresentation().getIcon(false));
    // In an ES6 file the node has exactly the class JSStructureViewElement.
    assertEquals(JSStructureViewElement.class, nodes[0].getClass());
    // a spec shows nothing inside it
    assertEquals(0, extension.getChildren(calls[1]).length);
  }

  @Test
  void aTypeScriptFileGetsTypeScriptNodesAndAFileThatHoldsNoTestsNone() {
    JSCallExpression[] calls = testFile(JavaScriptSupportLoader.TYPESCRIPT, JSTestFileType.JASMINE);
    // linked in testFile made the file the outer call's parent.
    PsiElement file = calls[0].getParent();
    StructureViewTreeElement[] nodes = extension().getChildren(file);
    assertEquals(1, nodes.length);
    assertSame(calls[0], nodes[0].getValue());
    assertInstanceOf(TypeScriptStructureViewElement.class, nodes[0]);

    // Without a test file type the extension returns null rather than an empty array.
    myFile.remove("getTestFileType");
    assertNull(extension().getChildren(file));
  }

  @Test
  void defaultNodesUnderATestNodeAndNodesWithoutPsiAreDropped() {
    JSCallExpression[] calls = testFile(JavaScriptSupportLoader.ECMA_SCRIPT_6, JSTestFileType.JASMINE);
    StructureViewExtension extension = extension();
    StructureViewTreeElement[] testNodes = extension.getChildren(calls[0]);
    // inInner wraps subtracts, which lies inside the inner test node; outside wraps outer, which
    // lies under none of the test nodes; noPsi has a plain string as its value.
    StructureViewTreeElement inInner = node(calls[3]);
    StructureViewTreeElement outside = node(calls[0]);
    StructureViewTreeElement noPsi = node("text");
    List<StructureViewTreeElement> current = new ArrayList<>(List.of(inInner, outside, noPsi, testNodes[1]));
    // with no test nodes nothing is dropped
    extension.filterChildren(current, List.of());
    assertEquals(4, current.size());
    // Given the test nodes, the list is changed in place: the node under a test node and the node
    // without a PSI value go, and outer's node and the inner test node stay in order.
    extension.filterChildren(current, List.of(testNodes));
    assertEquals(List.of(outside, testNodes[1]), current);
  }

  /**
   * A tree element that answers only getValue.
   */
  private static StructureViewTreeElement node(Object value) {
    return TestElements.of(StructureViewTreeElement.class, Map.of("getValue", value));
  }
}
