/*
 * Builds TypeScript-sourced string, number and boolean types, wraps them in tuples, arrays and
 * unions, and compares the hint factory's colon-prefixed text with strings assembled from each
 * plain type's own presentable text. The expected strings are built from text() rather than
 * literals, so the tests pin only the folding shape (the 'x3' count, the kept parentheses, the
 * '...' cut) and not the spelling of primitive names. One source and one factory serve every test
 * in an instance, while each helper call creates a fresh type object.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The text of the JavaScript type hint: folding of repeated, wide and long types. */
class EditingTypeHintsTest {
  private final JSTypeSource source = new JSTypeSource(null, null, JSTypeSource.SourceLanguage.TS, true);
  private final JSTypeHintsPresentationFactory hints = new JSTypeHintsPresentationFactory(new PresentationFactory(null), 3);

  private String hint(JSType type) {
    // The presentation is compared through its toString, so every expected value starts with ': '.
    return hints.typeHintWithColon(type).toString();
  }

  /** A plain type's own text, as the hint shows it. */
  private static String text(JSType type) {
    return type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  private JSType string() {
    // A new instance on each call: the repeated-tuple case gets three distinct but equal string
    // types, so the folding groups members that are equal, not only the same object.
    return new JSStringType(true, source, JSTypeContext.INSTANCE);
  }

  private JSType number() {
    return new JSNumberType(true, source, JSTypeContext.INSTANCE);
  }

  @Test
  void aTupleOfOneRepeatedTypeFoldsToItsCount() {
    String s = text(string()), n = text(number());
    // Three equal members fold to one member with its count, while a tuple with two different
    // members stays listed in full.
    assertEquals(": [" + s + " x3]", hint(new JSTupleTypeImpl(source, List.of(string(), string(), string()), true)));
    assertEquals(": [" + s + ", " + n + "]", hint(new JSTupleTypeImpl(source, List.of(string(), number()), true)));
  }

  @Test
  void anArrayOfAUnionKeepsItsParenthesesAndAWideUnionStartsFolded() {
    JSType stringOrNumber = JSCompositeTypeFactory.createUnionType(source, List.of(string(), number()));
    String s = text(string()), n = text(number());
    // The union inside the array keeps its parentheses; without them the text would read as a
    // union of a string and a number array.
    assertEquals(": (" + s + " | " + n + ")[]", hint(new JSArrayTypeImpl(stringOrNumber, source)));
    JSType wide = JSCompositeTypeFactory.createUnionType(source, List.of(string(), number(),
      new JSBooleanType(true, source, JSTypeContext.INSTANCE)));
    // With three members the union shows only its first member and folds the rest into '...'.
    assertEquals(": " + s + " | ...", hint(wide));
  }

  @Test
  void aHintLongerThanTheLimitStartsFoldedWhole() {
    JSType stringOrNumber = JSCompositeTypeFactory.createUnionType(source, List.of(string(), number()));
    JSType numberOrString = JSCompositeTypeFactory.createUnionType(source, List.of(number(), string()));
    JSType pair = new JSTupleTypeImpl(source, List.of(new JSArrayTypeImpl(stringOrNumber, source), new JSArrayTypeImpl(numberOrString, source)), true);
    // Each element alone would print as an array of a parenthesised union, but together they make
    // the tuple's text long enough that the whole hint collapses to '...', not just its inner
    // parts.
    assertEquals(": ...", hint(pair));
  }
}
