/*
 * Builds fake PSI trees with TestElements and wraps a file or class in JSStructureViewElement to
 * inspect the nodes returned by getChildren. The texts helper reduces nodes to their presentable
 * text, so expectations are simple lists of names. The tests cover ordering by text offset, how
 * parameters are folded into a function's label, how a script tag reaches the structure of its
 * script through the registered XML extension, which array items become nodes, and which inherited
 * class members appear and which the Object filter hides.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.structureView.StructureViewExtension;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.javascript.JSStructureViewExtension;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The JavaScript structure view: the nodes its elements build for a file's declarations, and its inherited-members rules. */
class EditingStructTest {
  /**
   * Returns an answer map for TestElements that starts with the defaults every element here needs:
   * valid, and no children. The pairs alternate method name and value and are applied after the
   * defaults, so they override them; for example, answers("getChildren", arr) replaces the empty
   * array. Pairs must have an even length, otherwise pairs[i + 1] is out of bounds.
   */
  private static Map<String, Object> answers(Object... pairs) {
    Map<String, Object> result = new HashMap<>();
    result.put("isValid", true);
    result.put("getChildren", PsiElement.EMPTY_ARRAY);
    for (int i = 0; i < pairs.length; i += 2) result.put((String)pairs[i], pairs[i + 1]);
    return result;
  }

  private static List<String> texts(TreeElement[] nodes) {
    // Every node must be a JSStructureViewElementBase, or the cast throws.
    return Arrays.stream(nodes).map(node -> ((JSStructureViewElementBase)node).getPresentableText()).toList();
  }

  @Test
  void fileChildrenAreItsDeclarationsInTextOrderWithNestedFunctionsBelowTheirFunction() {
    JSFunction inner = TestElements.of(JSFunction.class, answers("getName", "inner", "getTextOffset", 40,
                                                                 "getParameters", new JSParameterItem[0]));
    JSParameterItem a = TestElements.of(JSParameterItem.class, Map.of("getName", "a"));
    // The parameter is also one of foo's children, but it only shows in foo's label and gets no
    // node of its own.
    JSParameter parameter = TestElements.of(JSParameter.class, answers("getName", "a", "getTextOffset", 25));
    JSFunction foo = TestElements.of(JSFunction.class, answers("getName", "foo", "getTextOffset", 20,
                                                               "getParameters", new JSParameterItem[]{a},
                                                               "getChildren", new PsiElement[]{parameter, inner}));
    JSVariable x = TestElements.of(JSVariable.class, answers("getName", "x", "getTextOffset", 4));
    // The file lists foo before x, but x has offset 4 and foo has offset 20, so x's node comes
    // first.
    JSFile file = TestElements.of(JSFile.class, answers("getName", "a.js", "getChildren", new PsiElement[]{foo, x}));

    JSStructureViewElement root = new JSStructureViewElement(file, false);
    assertEquals("a.js", root.getPresentableText());
    StructureViewTreeElement[] children = root.getChildren();
    // sorted by offset; the parameter is no node of its own
    assertEquals(List.of("x", "foo(a)"), texts(children));
    // A node's value is the PSI element it was built from.
    assertSame(foo, children[1].getValue());
    // inner becomes a child of foo's node, and its empty parameter array renders as "()".
    assertEquals(List.of("inner()"), texts(children[1].getChildren()));
    assertEquals(0, children[0].getChildren().length);
  }

  @Test
  void scriptTagsOfXmlFilesShowTheirScriptsStructureThroughTheRegisteredExtension() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Takes the first structure view extension instance that is a JSStructureViewExtension,
    // failing through orElseThrow if none is registered.
    StructureViewExtension extension = registry.getExtensions("com.intellij.lang.structureViewExtension").stream()
      .map(registry::getInstance).filter(JSStructureViewExtension.class::isInstance).map(StructureViewExtension.class::cast)
      .findFirst().orElseThrow();
    assertSame(XmlTag.class, extension.getType());
    JSFunction f = TestElements.of(JSFunction.class, answers("getName", "f", "getParameters", new JSParameterItem[0]));
    JSFile script = TestElements.of(JSFile.class, answers("getChildren", new PsiElement[]{f}));
    // the tag name is matched ignoring case
    XmlTag scriptTag = TestElements.of(XmlTag.class, Map.of("getLocalName", "SCRIPT", "getFirstChild", script));
    assertEquals(List.of("f()"), texts(extension.getChildren(scriptTag)));
    // A tag that is not a script gets null rather than an empty array.
    assertNull(extension.getChildren(TestElements.of(XmlTag.class, Map.of("getLocalName", "div", "getFirstChild", script))));
  }

  @Test
  void arrayItemsWithStructureBecomeNodesAndOnlyThose() {
    JSProperty property = TestElements.of(JSProperty.class, answers("getName", "p", "getTextOffset", 3));
    JSObjectLiteralExpression object = TestElements.of(JSObjectLiteralExpression.class,
                                                       answers("getTextOffset", 2, "getChildren", new PsiElement[]{property}));
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, answers("getTextOffset", 10));
    // The array holds an object literal at offset 2 with a property inside it, and a plain literal
    // at offset 10 with nothing inside.
    JSArrayLiteralExpression array = TestElements.of(JSArrayLiteralExpression.class, answers(
      "getTextOffset", 1, "getExpressions", new JSExpression[]{object, literal}, "getChildren", new PsiElement[]{object, literal}));
    JSExpressionStatement statement = TestElements.of(JSExpressionStatement.class, answers("getChildren", new PsiElement[]{array}));
    JSFile file = TestElements.of(JSFile.class, answers("getChildren", new PsiElement[]{statement}));

    // Neither the statement nor the array gets a node. The object becomes the only node and the
    // plain literal is dropped.
    StructureViewTreeElement[] children = new JSStructureViewElement(file, false).getChildren();
    assertEquals(1, children.length);
    assertSame(object, children[0].getValue());
    assertEquals(List.of("p"), texts(children[0].getChildren()));
  }

  @Test
  void inheritedMembersComeFromSuperClassesVisibleOnlyAndObjectsAreFilteredOut() {
    JSQualifiedName objectNamespace = TestElements.of(JSQualifiedName.class, Map.of("getQualifiedName", "Object"));
    // toString's namespace has the qualified name "Object", which the filter checks below.
    JSFunction toString = TestElements.of(JSFunction.class, answers("getName", "toString", "getTextOffset", 1,
                                                                    "getParameters", new JSParameterItem[0],
                                                                    "getNamespace", objectNamespace));
    JSFunction run = TestElements.of(JSFunction.class, answers("getName", "run", "getTextOffset", 5,
                                                               "getParameters", new JSParameterItem[0]));
    // hidden is private, so it is not carried into Derived.
    JSFunction hidden = TestElements.of(JSFunction.class, answers("getName", "hidden", "getTextOffset", 9,
                                                                  "getAccessType", JSAttributeList.AccessType.PRIVATE));
    JSClass base = TestElements.of(JSClass.class, answers("getName", "Base", "getSuperClasses", new JSClass[0],
                                                          "getChildren", new PsiElement[]{toString, run, hidden}));
    JSFunction own = TestElements.of(JSFunction.class, answers("getName", "own", "getTextOffset", 3,
                                                               "getParameters", new JSParameterItem[0]));
    JSClass derived = TestElements.of(JSClass.class, answers("getName", "Derived", "getSuperClasses", new JSClass[]{base},
                                                             "getChildren", new PsiElement[]{own}));

    // The second argument true asks for inherited members as well.
    StructureViewTreeElement[] children = new JSStructureViewElement(derived, true).getChildren();
    // The class's own member comes first, then Base's visible members in offset order: toString at
    // 1, then run at 5. hidden is absent.
    assertEquals(List.of("own()", "toString()", "run()"), texts(children));
    assertFalse(((JSStructureViewElementBase)children[0]).isInherited());
    assertTrue(((JSStructureViewElementBase)children[2]).isInherited());

    JSInheritedFromObjectFilter filter = new JSInheritedFromObjectFilter();
    // Only the member whose namespace is Object is hidden: own is visible, toString is not, run
    // is.
    assertEquals(List.of(true, false, true), Arrays.stream(children).map(filter::isVisible).toList());
  }
}
