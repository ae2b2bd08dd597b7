package com.intellij.lang.javascript.editing;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.TestElements;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Complete Current Statement as the descriptor registers it for JavaScript: which elements its fixers treat as whole units. */
class EditingJSSmartEnterProcessorTest {
  @Test
  void registeredForJavaScriptAndKeepsFunctionsBlocksAndObjectLiteralsWhole() {
    Object registered = new LanguageExtension<Object>("com.intellij.lang.smartEnterProcessor").forLanguage(JavascriptLanguage.INSTANCE);
    JSSmartEnterProcessor processor = assertInstanceOf(JSSmartEnterProcessor.class, registered);

    assertTrue(processor.doNotStepInto(TestElements.of(JSFunction.class, Map.of())));
    assertTrue(processor.doNotStepInto(TestElements.of(JSBlockStatement.class, Map.of())));
    assertTrue(processor.doNotStepInto(TestElements.of(JSObjectLiteralExpression.class, Map.of())));
    // Statements and calls are stepped into, so their parts get fixed too.
    assertFalse(processor.doNotStepInto(TestElements.of(JSIfStatement.class, Map.of())));
    assertFalse(processor.doNotStepInto(TestElements.of(JSCallExpression.class, Map.of())));
  }
}
