// Stand-in for the host: a postfix template whose result is live-template text over the chosen expression ($expr$).
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.Template;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class StringBasedPostfixTemplate {
  private final String myName;
  private final String myExample;
  private final PostfixTemplateExpressionSelector mySelector;

  protected StringBasedPostfixTemplate(@NotNull String name, @NotNull String example, @NotNull PostfixTemplateExpressionSelector selector) {
    myName = name;
    myExample = example;
    mySelector = selector;
  }

  /** The live-template text that replaces the expression; null when the template does not apply. */
  public abstract String getTemplateString(PsiElement element);

  /** Declares the template's variables besides $expr$; none here. */
  public void setVariables(Template template, PsiElement element) {
  }

  /** The element the template text replaces: the expression itself. */
  protected PsiElement getElementToRemove(PsiElement expr) {
    return expr;
  }
}
