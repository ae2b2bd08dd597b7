/*
 * Checks a function parameter expected type built over the range 10 to 25 with argument index 1
 * and contextual kind, with no file behind it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.TextRange;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The expected type of a call argument, kept as the call's range until it is evaluated. */
class CoreParamExpectedTypeTest {
  private final JSFunctionParameterExpectedTypeImpl type =
    new JSFunctionParameterExpectedTypeImpl(JSTypeSource.EMPTY, new TextRange(10, 25), 1, JSExpectedTypeKind.CONTEXTUAL);

  @Test
  void simpleTextShowsTheCallRangeWithoutEvaluating() {
    // The text holds the range's start and end offsets, but not the argument index.
    assertEquals("#cfparam(10,25)", type.getTypeText(JSType.TypeTextFormat.SIMPLE));
  }

  @Test
  void aRangeThatLeadsToNoCallGivesAnyInsteadOfItself() {
    // With no call to find at that range, both substitution and evaluation fall back to the any
    // type.
    assertInstanceOf(JSAnyType.class, type.substituteCompletely());
    assertInstanceOf(JSAnyType.class, type.evaluateType());
  }
}
