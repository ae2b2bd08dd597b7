package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Name checks for the place a name goes to.
 */
public final class JSNamesValidation {
  private static final NamesValidator DEFAULT_VALIDATOR = new BasicJavascriptNamesValidator();

  private JSNamesValidation() {
  }

  /** Whether the name is an identifier in the language of the place (plain JavaScript where that language has no validator). */
  public static boolean isIdentifier(@NotNull String name, @NotNull PsiElement context) {
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(DialectDetector.languageOfElement(context));
    return (validator != null ? validator : DEFAULT_VALIDATOR).isIdentifier(name, context.getProject());
  }

  public static boolean isUnqualifiedType(@NotNull String name) {
    return BasicJavascriptNamesValidator.isUnqualifiedType(name);
  }
}
