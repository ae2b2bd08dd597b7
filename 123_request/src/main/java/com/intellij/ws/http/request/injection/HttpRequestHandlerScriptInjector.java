/*
 * Injects JavaScript into the script body of each response-script element, so the editor treats
 * that text as JavaScript. The platform uses elementsToInjectIn to choose which hosts to offer,
 * then calls getLanguagesToInject for each one. Nothing is injected when no language with ID
 * JavaScript is registered or when the script has no body.
 */
package com.intellij.ws.http.request.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.ws.http.request.psi.HttpResponseScript;
import com.intellij.ws.http.request.psi.HttpScriptBody;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HttpRequestHandlerScriptInjector implements MultiHostInjector {
  private static final List<Class<HttpResponseScript>> INJECTION_CONTEXT = Collections.singletonList(HttpResponseScript.class);

  @Override
  public void getLanguagesToInject(
    @NotNull MultiHostRegistrar registrar,
    @NotNull PsiElement context
  ) {
    if (context instanceof HttpResponseScript) {
      final Language language = Language.findLanguageByID("JavaScript");
      if (language == null) return;
      final HttpScriptBody scriptBody = ((HttpResponseScript)context).getScriptBody();
      if (scriptBody != null) {
        final MultiHostRegistrar injector = registrar.startInjecting(language);
        // The range runs from 0 to the body's full length, so the whole body text becomes the
        // injected JavaScript, with no prefix or suffix.
        injector.addPlace(null, null, scriptBody, new TextRange(0, scriptBody.getTextLength()));
        injector.doneInjecting();
      }
    }
  }

  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return INJECTION_CONTEXT;
  }
}
