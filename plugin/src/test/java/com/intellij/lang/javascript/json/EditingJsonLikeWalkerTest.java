/*
 * Checks how the JavaScript JSON-like walker locates a value inside a nested object literal, using
 * proxy-built PSI elements that answer only their parent and a few method results. The fields
 * model var x = {a: [1, {b: 2}]} as a parent chain from each leaf up to the variable. describe
 * turns the walker's steps into a compact string such as .a[1] so that whole paths can be compared
 * at once.
 */
package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.jetbrains.jsonSchema.impl.JsonSchemaWalker;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The schema position of a value inside a JavaScript object literal, as the JSON-like walker reads it. */
class EditingJsonLikeWalkerTest {
  /** A PSI element of the given type answering only its parent and the given answers (read when asked). */
  private static <T extends PsiElement> T psi(Class<T> type, PsiElement parent, Map<String, Object> answers) {
    // Every call goes through this handler; identity-based equals and hashCode keep the proxies
    // usable in sets and maps, and getParent always returns the given parent.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return type.getSimpleName();
        case "getParent": return parent;
      }
      // Answers are read at call time, so a map filled after the proxy is made, as in the
      // initializer below, is still seen.
      if (answers.containsKey(method.getName())) return answers.get(method.getName());
      // Any other method gets false if it returns boolean and null otherwise.
      return method.getReturnType() == boolean.class ? false : null;
    }));
  }

  // var x = {a: [1, {b: 2}]}
  private final JSVariable variable = psi(JSVariable.class, null, Map.of());
  /**
   * Kept as a field so the initializer can add getProperties once child a exists; the array and
   * inner maps work the same way.
   */
  private final Map<String, Object> outerAnswers = new HashMap<>();
  private final JSObjectLiteralExpression outer = psi(JSObjectLiteralExpression.class, variable, outerAnswers);
  private final JSProperty a = psi(JSProperty.class, outer, Map.of("getName", "a"));
  private final Map<String, Object> arrayAnswers = new HashMap<>();
  private final JSArrayLiteralExpression array = psi(JSArrayLiteralExpression.class, a, arrayAnswers);
  private final JSExpression one = psi(JSExpression.class, array, Map.of());
  private final Map<String, Object> innerAnswers = new HashMap<>();
  private final JSObjectLiteralExpression inner = psi(JSObjectLiteralExpression.class, array, innerAnswers);
  private final JSProperty b = psi(JSProperty.class, inner, Map.of("getName", "'b'"));
  private final JSExpression two = psi(JSExpression.class, b, Map.of());

  {
    // Runs after the field initializers above, so all children exist when the parent lists are
    // set: a is the only property of outer, while one and inner sit at indexes 0 and 1 of array.
    outerAnswers.put("getProperties", new JSProperty[]{a});
    arrayAnswers.put("getExpressions", new JSExpression[]{one, inner});
    innerAnswers.put("getProperties", new JSProperty[]{b});
  }

  /**
   * A property step appends .name, an array step appends [index], and any other step appends its
   * type; for two this gives .a[1]_value.
   */
  private static String describe(List<JsonSchemaWalker.Step> steps) {
    StringBuilder out = new StringBuilder();
    for (JsonSchemaWalker.Step step : steps) {
      if (step.transition instanceof JsonSchemaWalker.PropertyTransition) out.append('.').append(((JsonSchemaWalker.PropertyTransition)step.transition).name);
      else if (step.transition instanceof JsonSchemaWalker.ArrayTransition) out.append('[').append(((JsonSchemaWalker.ArrayTransition)step.transition).index).append(']');
      else out.append(step.type);
    }
    return out.toString();
  }

  @Test
  void aValueIsPlacedByPropertiesAndArrayIndexesFromTheTop() {
    JSJsonLikePsiWalker walker = new JSJsonLikePsiWalker();
    // Trace for two: its parent b leads to inner, which is item 1 of array, which is the value of
    // property a of outer; with the third argument false, no step is added for b itself.
    assertEquals(".a[1]_value", describe(walker.findPosition(two, false, false)));
    // With the third argument true, the step for b appears with its name as getName returns it,
    // quotes included.
    assertEquals(".a[1].'b'_value", describe(walker.findPosition(two, false, true)));
    // one is item 0 of the array; with the second argument true, no trailing value step is added.
    assertEquals(".a[0]", describe(walker.findPosition(one, true, false)));
  }

  @Test
  void aPropertyOutsideAnObjectLiteralIsNoJsonPosition() {
    JSCallExpression call = psi(JSCallExpression.class, variable, Map.of());
    JSProperty stray = psi(JSProperty.class, call, Map.of("getName", "c"));
    JSExpression value = psi(JSExpression.class, stray, Map.of());
    // A property whose parent is a call rather than an object literal gives null, not an empty
    // list.
    assertNull(new JSJsonLikePsiWalker().findPosition(value, false, false));
  }

  @Test
  void theParentObjectGivesItsUnquotedPropertyNames() {
    JSJsonLikePsiWalker walker = new JSJsonLikePsiWalker();
    // The name stored as 'b' comes back without its quotes.
    assertEquals(Set.of("b"), walker.getPropertyNamesOfParentObject(two));
    assertTrue(walker.isTopJsonElement(variable));
    assertFalse(walker.isTopJsonElement(outer));
    assertSame(array, walker.goUpToCheckable(array));
    // An expression whose parent is the object literal counts as a name; two, whose parent is a
    // property, does not.
    assertTrue(walker.isName(psi(JSExpression.class, inner, Map.of())));
    assertFalse(walker.isName(two));
  }
}
