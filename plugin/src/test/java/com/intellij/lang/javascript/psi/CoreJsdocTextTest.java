/*
 * Renders JavaScript types through the JSDoc text builder. JavaScript's any type prints as "*",
 * both alone and as an array element, while TypeScript's any prints the same as its own
 * presentable text.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** JSDoc type text: the JavaScript any type is written "*", also where it is nested in another type. */
class CoreJsdocTextTest {
  private static String jsdocText(JSType type) {
    // The type writes itself into the builder in the presentable format, and the result is read
    // only after that.
    JSDocTextStringBuilder builder = new JSDocTextStringBuilder();
    type.buildTypeText(JSType.TypeTextFormat.PRESENTABLE, builder);
    return builder.getResult();
  }

  @Test
  void javaScriptAnyIsAStarEvenAsAnArrayElement() {
    JSType any = JSAnyType.getWithLanguage(JSTypeSource.SourceLanguage.JS, false);
    assertEquals("*", jsdocText(any));
    // Wrapping any in an array gives "*[]", which shows that the element type is rendered through
    // the same builder.
    assertEquals("*[]", jsdocText(new JSArrayTypeImpl(any, JSTypeSource.EMPTY)));
  }

  @Test
  void typeScriptAnyKeepsItsOwnText() {
    JSType any = JSAnyType.getWithLanguage(JSTypeSource.SourceLanguage.TS, false);
    assertEquals(any.getTypeText(JSType.TypeTextFormat.PRESENTABLE), jsdocText(any));
  }
}
