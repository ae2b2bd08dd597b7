/*
 * Checks JSInheritanceCallEvaluator's method-name filter and findInheritance on call expressions
 * built with TestElements. ref builds a dotted chain of references, qualified adds one more name
 * onto an existing reference, and call wraps a method expression, its arguments and an optional
 * parent. Each test states which argument or reference findInheritance is expected to report as
 * base, mixin and destination, and in which JS context, or that the call is not inheritance at
 * all. The last test follows the destination's qualifier through a local alias to a namespace.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.intellij.lang.javascript.index.JSInheritanceCallEvaluator.findInheritance;
import static com.intellij.lang.javascript.index.JSInheritanceCallEvaluator.isInheritanceMethodNameCandidate;
import static org.junit.jupiter.api.Assertions.*;

class CoreInheritanceCallTest {
  /**
   * Builds the chain from left to right: for "Ext.extend", "Ext" is made first with no qualifier,
   * then "extend" is qualified by it, and the outermost reference is returned.
   */
  private static JSReferenceExpression ref(String dotted, PsiElement resolved) {
    JSReferenceExpression qualifier = null;
    for (String part : dotted.split("\\.")) {
      Map<String, Object> answers = new HashMap<>();
      answers.put("getReferenceName", part);
      if (qualifier != null) answers.put("getQualifier", qualifier);
      // Only the leftmost part resolves, to the given element; ref("ns", alias) makes "ns" resolve
      // to the alias variable.
      if (resolved != null && qualifier == null) answers.put("resolve", resolved);
      qualifier = TestElements.of(JSReferenceExpression.class, answers);
    }
    return qualifier;
  }

  private static JSReferenceExpression ref(String dotted) {
    return ref(dotted, null);
  }

  private static JSCallExpression call(JSExpression method, PsiElement parent, JSExpression... arguments) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getMethodExpression", method);
    // The argument list answers with the varargs array, so a call with no arguments gets an empty
    // one.
    answers.put("getArgumentList", TestElements.of(JSArgumentList.class, Map.of("getArguments", arguments)));
    if (parent != null) answers.put("getParent", parent);
    return TestElements.of(JSCallExpression.class, answers);
  }

  /**
   * A single object literal used as the members argument everywhere; the tests compare it by
   * identity.
   */
  private static final JSObjectLiteralExpression MEMBERS = TestElements.of(JSObjectLiteralExpression.class, Map.of());

  @Test
  void methodNameFilterMatchesPartsIgnoringCaseButSomeNamesOnlyExactly() {
    // "Extend" is expected to match despite its capital letter, while "implements" is expected to
    // fail even though it begins with the accepted "implement".
    assertTrue(isInheritanceMethodNameCandidate("createClass"));
    assertTrue(isInheritanceMethodNameCandidate("Extend"));
    assertTrue(isInheritanceMethodNameCandidate("implement"));
    assertFalse(isInheritanceMethodNameCandidate("implements"));
    assertFalse(isInheritanceMethodNameCandidate("define"));
  }

  @Test
  void rejectsCallsThatAreNoInheritance() {
    // Expected nulls: define is not an inheritance name, Ext.extend needs arguments, and
    // dojo.declare with a single argument is too short.
    assertNull(findInheritance(call(ref("define"), null, ref("Base"))));
    assertNull(findInheritance(call(ref("Ext.extend"), null)));
    assertNull(findInheritance(call(ref("dojo.declare"), null, ref("Base"))));
  }

  @Test
  void constructorChainingTakesTheQualifierAsBase() {
    JSReferenceExpression base = ref("Base");
    JSReferenceExpression self = ref("self");
    // Traced for Base.call(self): the qualifier of "call" is the base, the first argument is the
    // destination, and the context is the instance.
    JSInheritanceCallEvaluator.JSInheritanceCallResult result = findInheritance(call(qualified(base, "call"), null, self));
    assertSame(base, result.base);
    assertSame(self, result.destination);
    assertEquals(JSContext.INSTANCE, result.context);
  }

  private static JSReferenceExpression qualified(JSReferenceExpression qualifier, String name) {
    return TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", name, "getQualifier", qualifier));
  }

  @Test
  void libraryCallsPlaceBaseMixinAndDestination() {
    JSReferenceExpression base = ref("Base");
    // For Ext.extend(Base, MEMBERS) the call itself is the destination, which is why the matching
    // flag is expected to be set.
    JSCallExpression ext = call(ref("Ext.extend"), null, base, MEMBERS);
    JSInheritanceCallEvaluator.JSInheritanceCallResult result = findInheritance(ext);
    assertSame(base, result.base);
    assertSame(MEMBERS, result.mixed);
    assertSame(ext, result.destination);
    assertTrue(result.isCallExpressionMatchesDestination);

    JSReferenceExpression child = ref("Child");
    // goog.inherits(Child, Base) puts the child first, and the base is expected as both base and
    // mixin.
    JSCallExpression goog = call(ref("goog.inherits"), null, child, base);
    result = findInheritance(goog);
    assertSame(base, result.base);
    assertSame(child, result.destination);
    assertSame(base, result.mixed);

    JSReferenceExpression name = ref("my.Widget");
    // dojo.declare takes the name, the base and the members in that order.
    result = findInheritance(call(ref("dojo.declare"), null, name, base, MEMBERS));
    assertSame(base, result.base);
    assertSame(MEMBERS, result.mixed);
    assertSame(name, result.destination);

    JSReferenceExpression jquery = ref("jQuery");
    // jQuery.fn.extend(MEMBERS) is two qualified steps on jQuery; the root reference is expected
    // as destination, in an unknown context.
    result = findInheritance(call(qualified(qualified(jquery, "fn"), "extend"), null, MEMBERS));
    assertSame(jquery, result.destination);
    assertEquals(JSContext.UNKNOWN, result.context);
  }

  @Test
  void extendOfOneArgumentChangesTheTypeOnlyAsAStatement() {
    JSReferenceExpression foo = ref("Foo");
    JSExpressionStatement statement = TestElements.of(JSExpressionStatement.class, Map.of());
    // As the parent is an expression statement, Foo.extend(MEMBERS) is expected to change Foo
    // itself.
    JSInheritanceCallEvaluator.JSInheritanceCallResult result = findInheritance(call(qualified(foo, "extend"), statement, MEMBERS));
    assertSame(foo, result.destination);
    assertEquals(JSContext.UNKNOWN, result.context);

    JSCallExpression value = call(qualified(foo, "extend"), null, MEMBERS);
    result = findInheritance(value);
    // The same call used as a value is expected to make its own result the destination, in the
    // instance context.
    assertSame(value, result.destination);
    assertEquals(JSContext.INSTANCE, result.context);
  }

  @Test
  void fallbacksForOtherNamesExceptAPropTypesValue() {
    JSReferenceExpression target = ref("target");
    // An unknown name with a reference and members as arguments falls back to the first argument
    // as both base and destination.
    JSInheritanceCallEvaluator.JSInheritanceCallResult result = findInheritance(call(ref("myInherit"), null, target, MEMBERS));
    assertSame(target, result.base);
    assertSame(target, result.destination);

    JSProperty propTypes = TestElements.of(JSProperty.class, Map.of("getName", "propTypes"));
    // The same call whose parent is a property named propTypes is expected to be no inheritance.
    assertNull(findInheritance(call(ref("myInherit"), propTypes, target, MEMBERS)));

    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, Map.of());
    // With a literal as first argument the literal becomes the destination, and the call no longer
    // counts as the destination.
    result = findInheritance(call(ref("declare"), null, literal, MEMBERS));
    assertSame(literal, result.destination);
    assertFalse(result.isCallExpressionMatchesDestination);
  }

  @Test
  void destinationNamespaceEvaluatedThroughALocalAlias() {
    // The alias is initialised with app.models, and the child's qualifier "ns" resolves to it.
    JSVariable alias = TestElements.of(JSVariable.class, Map.of("getInitializer", ref("app.models")));
    JSReferenceExpression child = TestElements.of(JSReferenceExpression.class,
                                                  Map.of("getReferenceName", "Child", "getQualifier", ref("ns", alias)));
    JSCallExpression goog = call(ref("goog.inherits"), null, child, ref("Parent"));
    // The namespace is expected to follow ns through the alias, so Child lands under app.models.
    JSNamespace namespace = findInheritance(goog).evaluateOrFindDestinationNamespace(goog);
    assertEquals("app.models.Child", namespace.getQualifiedName().getQualifiedName());
    assertEquals(JSContext.INSTANCE, namespace.getJSContext());
  }
}
