/*
 * Checks which JSDialectSpecificHandlersFactory the language lookup returns. ES6 gets exactly
 * ES6SpecificHandlersFactory, and JSX Harmony gets a JSXSpecificHandlersFactory. Plain JavaScript
 * and a null language share one instance of the base factory class.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.react.JSXSpecificHandlersFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The dialect handlers as the descriptor joins them: ES6 and JSX get their own factories, other languages the default one. */
class CoreES6SpecificHandlersFactoryTest {
  @Test
  void es6DialectGetsTheES6Factory() {
    // Compares exact classes, so a subclass of the ES6 factory would not pass.
    assertEquals(ES6SpecificHandlersFactory.class, JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_6).getClass());
  }

  @Test
  void jsxDialectGetsItsOwnFactoryBeforeTheES6BaseLanguage() {
    // assertInstanceOf also accepts a subclass, unlike the exact class check above.
    assertInstanceOf(JSXSpecificHandlersFactory.class, JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.JSX_HARMONY));
  }

  @Test
  void plainJavaScriptAndNoLanguageGetTheSharedDefault() {
    JSDialectSpecificHandlersFactory fallback = JSDialectSpecificHandlersFactory.forLanguage(null);
    assertEquals(JSDialectSpecificHandlersFactory.class, fallback.getClass());
    // assertSame requires the JavaScript lookup to return the very instance the null lookup gave,
    // not merely one of the same class.
    assertSame(fallback, JSDialectSpecificHandlersFactory.forLanguage(JavascriptLanguage.INSTANCE));
  }
}
