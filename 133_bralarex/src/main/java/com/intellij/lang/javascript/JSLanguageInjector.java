package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.NotNull;

/**
 * Injects languages into JavaScript literals.
 */
public final class JSLanguageInjector {
  private JSLanguageInjector() {
  }

  /**
   * Injects RegExp into the body of a regular expression literal: the text between the opening
   * slash and the last slash, so the flags after it stay outside. An empty body gets nothing.
   */
  public static void injectRegex(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    Language regexpLanguage = Language.findLanguageByID("RegExp");
    String text = context.getText();
    int end = text.lastIndexOf('/');
    if (regexpLanguage == null || !(context instanceof PsiLanguageInjectionHost) || end <= 1) return;
    registrar.startInjecting(regexpLanguage)
      .addPlace(null, null, (PsiLanguageInjectionHost)context, new TextRange(1, end))
      .doneInjecting();
  }
}
