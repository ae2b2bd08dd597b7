/*
 * Checks JSMethodToImplement on functions and variables built with TestElements: the parameter
 * text it produces, and when two MethodKey values are equal. The tests expect names inside
 * parentheses joined by ", ", and keys that match on name and getter flag whatever the parameters
 * are.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The snapshot of a member to implement: its parameter text and its identity by name and accessor kind. */
class EditingMethodToImplementTest {
  /**
   * Shortcut for a plain JSFunction; the other overload lets a test ask for a subtype such as a
   * function expression.
   */
  private static JSFunction function(boolean getter, String... parameterNames) {
    return function(JSFunction.class, getter, parameterNames);
  }

  private static <T extends JSFunction> T function(Class<T> type, boolean getter, String... parameterNames) {
    JSParameterItem[] parameters = Arrays.stream(parameterNames)
      .map(name -> TestElements.of(JSParameterItem.class, Map.of("getName", name))).toArray(JSParameterItem[]::new);
    return TestElements.of(type, Map.of("getName", "x", "isGetProperty", getter, "getParameters", parameters));
  }

  @Test
  void parameterTextComesFromTheFunctionTheMemberStandsFor() {
    // Traced: parameters a and b give "(a, b)".
    assertEquals("(a, b)", new JSMethodToImplement(function(false, "a", "b"), true, "Base").getParameterList());
    // a variable holding a function takes that function's parameters; one holding none has none
    JSVariable holder = TestElements.of(JSVariable.class, Map.of("getName", "x", "getInitializerOrStub", function(JSFunctionExpression.class, false, "c")));
    assertEquals("(c)", new JSMethodToImplement(holder, false, "Base").getParameterList());
    // This variable has no getInitializerOrStub answer, so there is no function to take parameters
    // from and the text is "()".
    assertEquals("()", new JSMethodToImplement(TestElements.of(JSVariable.class, Map.of("getName", "x")), false, "Base").getParameterList());
  }

  @Test
  void membersOfOneNameAreTheSameOnlyWithTheSameAccessorKind() {
    JSMethodToImplement getter = new JSMethodToImplement(function(true), true, "Base");
    assertTrue(getter.isGetAccessor());
    // Both are getters named "x", so the keys are expected to be equal even though one has a
    // parameter and the other has none.
    assertEquals(getter.getKey(), JSMethodToImplement.MethodKey.create(function(true, "other")));
    assertNotEquals(getter.getKey(), JSMethodToImplement.MethodKey.create(function(false)));
  }
}
