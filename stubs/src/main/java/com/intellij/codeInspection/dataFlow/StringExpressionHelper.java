// Stand-in for the host: evaluates string constant expressions (string literals here).
package com.intellij.codeInspection.dataFlow;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringExpressionHelper {
  public static @Nullable Pair<PsiElement, String> evaluateConstantExpression(@NotNull PsiExpression expression) {
    if (expression instanceof PsiLiteralExpression && ((PsiLiteralExpression)expression).getValue() instanceof String) {
      return Pair.create(expression, (String)((PsiLiteralExpression)expression).getValue());
    }
    return null;
  }
}
