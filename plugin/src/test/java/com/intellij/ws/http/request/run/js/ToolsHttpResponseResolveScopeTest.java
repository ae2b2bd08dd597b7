/*
 * Checks that the resolve scope provider registered for JavaScript is
 * HttpResponseJSResolveScopeProvider. It also checks that the provider returns null, leaving the
 * scope to other providers, both for a plain JavaScript element and for an element of another
 * language. Elements are built through TestElements from maps of method results.
 */
package com.intellij.ws.http.request.run.js;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.resolve.JSElementResolveScopeProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class ToolsHttpResponseResolveScopeTest {
  /**
   * Builds, through TestElements, an element whose containing file reports the given language and
   * whose project comes from an empty map.
   */
  private static PsiElement elementIn(Language language) {
    PsiFile file = TestElements.of(PsiFile.class, Map.of("getLanguage", language));
    return TestElements.of(PsiElement.class, Map.of("getContainingFile", file, "getProject", TestElements.of(Project.class, Map.of())));
  }

  @Test
  void javaScriptOutsideHandlerScriptsGetsNoScopeOfItsOwn() {
    // The provider is looked up by language, the same way the platform selects it for JavaScript
    // elements.
    JSElementResolveScopeProvider provider = JSElementResolveScopeProvider.EP_NAME.forLanguage(JavascriptLanguage.INSTANCE);
    assertInstanceOf(HttpResponseJSResolveScopeProvider.class, provider);
    // Not injected into a script body of a request file: the provider leaves the scope to others.
    assertNull(provider.getElementResolveScope(elementIn(JavascriptLanguage.INSTANCE)));
    // Another language is not handled at all.
    assertNull(provider.getElementResolveScope(elementIn(new Language("HTTP Request test") { })));
  }
}
