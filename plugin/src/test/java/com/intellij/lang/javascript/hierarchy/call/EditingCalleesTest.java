/*
 * Tests the call hierarchy on proxied PSI: functions, classes and calls are TestElements proxies
 * whose children form a small tree. JSCalleeMethodsTreeStructure expands a node into descriptors,
 * and the tests compare those descriptors' targets. Each call proxy's method expression resolves
 * to a chosen target and its arguments are its children, so nested calls are walked. The file also
 * checks JSHierarchyUtils.getQName, and how JSCallHierarchyBrowser picks tree structures and maps
 * descriptors back to elements.
 */
package com.intellij.lang.javascript.hierarchy.call;

import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The callee hierarchy: which functions and classes a function's body calls, each once, inner calls first. */
class EditingCalleesTest {
  /**
   * One proxied project shared by every test; none of its methods has an answer.
   */
  private static final Project PROJECT = TestElements.of(Project.class, Map.of());

  /**
   * Answers come as name/value pairs. getChildren defaults to an empty array and is put first, so
   * a pair naming it overrides the default.
   */
  private static <T> T el(Class<T> type, Object... answers) {
    Map<String, Object> map = new HashMap<>();
    map.put("getChildren", new PsiElement[0]);
    for (int i = 0; i < answers.length; i += 2) map.put((String)answers[i], answers[i + 1]);
    return TestElements.of(type, map);
  }

  /**
   * The call's method expression resolves to target, with null meaning unresolved. The arguments
   * become the call's children; e.g. call(h, call(g)) models h(g()).
   */
  private static <T extends JSCallExpression> T call(Class<T> type, PsiElement target, PsiElement... arguments) {
    return el(type, "getMethodExpression", el(JSReferenceExpression.class, "resolve", target), "getChildren", arguments);
  }

  /**
   * Builds one level of the tree rooted at root, with "All" as the scope name, and maps each child
   * descriptor back to its target element.
   */
  private static List<PsiElement> callees(PsiElement root, PsiElement node) {
    JSCalleeMethodsTreeStructure structure = new JSCalleeMethodsTreeStructure(PROJECT, (JSFunction)root, "All");
    Object[] children = structure.buildChildren(new JSCallHierarchyNodeDescriptor(PROJECT, null, node, false, false));
    return Arrays.stream(children).map(d -> ((JSCallHierarchyNodeDescriptor)d).getTargetElement()).toList();
  }

  @Test
  void collectsCalledFunctionsAndConstructedClassesOnce() {
    JSFunction g = el(JSFunction.class, "getName", "g");
    JSFunction h = el(JSFunction.class, "getName", "h");
    JSClass<?> c = el(JSClass.class, "getName", "C");
    JSSourceElement block = el(JSSourceElement.class, "getChildren", new PsiElement[]{
      call(JSCallExpression.class, h, call(JSCallExpression.class, g)),  // h(g()): g is recorded first
      call(JSCallExpression.class, g),                                   // g again: the same node
      call(JSNewExpression.class, c),                                    // new C(): the class
      call(JSCallExpression.class, c),                                   // C() without new: skipped
      call(JSCallExpression.class, null)});                              // unresolved: skipped
    // getBody answers an array holding the one block.
    JSFunction f = el(JSFunction.class, "getBody", new JSSourceElement[]{block});

    // Order and count follow from the block: g from inside h(g()), then h, then C from new. The
    // second g, C() and the unresolved call add nothing.
    assertEquals(List.of(g, h, c), callees(f, f));
    // a class node has no children: only functions are expanded
    assertEquals(List.of(), callees(f, c));
  }

  @Test
  void qualifiedNameOfADeclarationElseItsName() {
    assertEquals("a.b.f", JSHierarchyUtils.getQName(el(JSFunction.class, "getQualifiedName", "a.b.f", "getName", "f")));
    // Without a qualified name, the plain name is returned.
    assertEquals("f", JSHierarchyUtils.getQName(el(JSNamedElement.class, "getName", "f")));
  }

  @Test
  void callBrowserBuildsCallerAndCalleeTreesAndMapsNodesBack() {
    JSFunction k = el(JSFunction.class, "getName", "k");
    JSReferenceExpression call = el(JSReferenceExpression.class, "getParent", k);
    JSCallHierarchyBrowser browser = new JSCallHierarchyBrowser(PROJECT, k);
    assertTrue(browser.createHierarchyTreeStructure(JSCallHierarchyBrowser.CALLER_TYPE, k) instanceof JSCallerMethodsTreeStructure);
    assertTrue(browser.createHierarchyTreeStructure(JSCallHierarchyBrowser.CALLEE_TYPE, k) instanceof JSCalleeMethodsTreeStructure);
    // Any other hierarchy type string gives no structure.
    assertNull(browser.createHierarchyTreeStructure("other", k));
    // a caller node made for a call inside k: the hierarchy goes on from k, opening it goes to the call
    JSCallHierarchyNodeDescriptor node = new JSCallHierarchyNodeDescriptor(PROJECT, null, call, false, true);
    assertSame(k, browser.getElementFromDescriptor(node));
    assertSame(call, browser.getOpenFileElementFromDescriptor(node));
  }
}
