// Stand-in for the host: picks the expressions before the caret that a postfix template may apply to.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

@FunctionalInterface
public interface PostfixTemplateExpressionSelector {
  /** The expressions around the context element the template may apply to, innermost first. */
  @NotNull List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset);
}
