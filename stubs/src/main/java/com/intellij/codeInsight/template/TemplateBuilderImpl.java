// Stand-in for the host: builds a live template over an element's text, with some parts turned into variables.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class TemplateBuilderImpl {
  public TemplateBuilderImpl(@NotNull PsiElement element) {
  }

  /** Turns the element's text into a variable filled by the expression (the stand-in template keeps none). */
  public void replaceElement(@NotNull PsiElement element, @NotNull Expression expression, boolean alwaysStopAt) {
  }

  /** Turns the element's text into the named variable, filled by the expression (the stand-in template keeps none). */
  public void replaceElement(@NotNull PsiElement element, @NotNull String varName, @NotNull Expression expression, boolean alwaysStopAt) {
  }

  /** Turns the range of the element's text into the named variable, filled by the expression (the stand-in template keeps none). */
  public void replaceElement(@NotNull PsiElement element, @NotNull com.intellij.openapi.util.TextRange rangeWithinElement, @NotNull String varName,
                             @NotNull Expression expression, boolean alwaysStopAt) {
  }

  /** Turns the element's text into the named variable that repeats the value of another (the stand-in template keeps none). */
  public void replaceElement(@NotNull PsiElement element, @NotNull String varName, @NotNull String dependantVariableName, boolean alwaysStopAt) {
  }

  /** A template edited in place, over the element's text. */
  public @NotNull Template buildInlineTemplate() {
    return new TemplateImpl("", "");
  }
}
