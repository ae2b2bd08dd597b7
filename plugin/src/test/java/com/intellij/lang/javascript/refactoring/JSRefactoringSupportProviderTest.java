/*
 * Asks the refactoring-support extension point for plain JavaScript and for TypeScript, and checks
 * that both give the JavaScript extract-function handler as their Extract Method handler.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The host's Extract Method asks the refactoring support registered for the file's language, or its base language. */
class JSRefactoringSupportProviderTest {
  @Test
  void javaScriptAndItsDialectsHandOutTheExtractFunctionHandler() {
    // A new LanguageExtension on the platform's refactoringSupport point; each forLanguage call
    // looks up providers for the language it is given.
    LanguageExtension<RefactoringSupportProvider> point = new LanguageExtension<>("com.intellij.lang.refactoringSupport");
    assertInstanceOf(JSExtractFunctionHandler.class, point.forLanguage(JavascriptLanguage.INSTANCE).getExtractMethodHandler());
    // TypeScript passes whether its provider is registered directly or found through its base
    // language.
    assertInstanceOf(JSExtractFunctionHandler.class, point.forLanguage(JavaScriptSupportLoader.TYPESCRIPT).getExtractMethodHandler());
  }
}
