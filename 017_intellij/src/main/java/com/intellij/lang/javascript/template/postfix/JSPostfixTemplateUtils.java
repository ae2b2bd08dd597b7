package com.intellij.lang.javascript.template.postfix;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Shared pieces of the JavaScript postfix templates: which expressions a template may apply to. */
public final class JSPostfixTemplateUtils {
  /** An expression that is no literal. */
  public static final Condition<PsiElement> DEFAULT_AND_NON_LITERAL_CONDITION =
    element -> element instanceof JSExpression && !(element instanceof JSLiteralExpression);

  /** An element of a TypeScript file. */
  public static final Condition<PsiElement> TYPESCRIPT_CONDITION = element -> DialectDetector.isTypeScript(element);

  private JSPostfixTemplateUtils() {
  }

  /** Offers every element from the context outwards that ends at the caret and meets the condition, innermost first. */
  @NotNull
  public static PostfixTemplateExpressionSelector selectorAllExpressionsWithCurrentOffset(@NotNull Condition<? super PsiElement> condition) {
    return (context, document, offset) -> {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement element = context; element != null && !(element instanceof PsiFile); element = element.getParent()) {
        TextRange range = element.getTextRange();
        // An outer element ends at or after its inner ones, so none further out ends at the caret either.
        if (range == null || range.getEndOffset() != offset) break;
        if (condition.value(element)) result.add(element);
      }
      return result;
    };
  }
}
