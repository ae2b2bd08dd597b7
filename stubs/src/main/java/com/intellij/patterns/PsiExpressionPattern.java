// Stand-in for the host: a pattern of Java expressions.
package com.intellij.patterns;

import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public class PsiExpressionPattern<T extends PsiExpression, Self extends PsiExpressionPattern<T, Self>> extends PsiElementPattern<T, Self> {
  protected PsiExpressionPattern(@NotNull Class<T> aClass) {
    super(aClass);
  }

  /** An argument of a call at the given index; the called method is not resolved here, so nothing matches. */
  public Self methodCallParameter(int index, @NotNull ElementPattern<? extends PsiMethod> methodPattern) {
    return with(new PatternCondition<T>("methodCallParameter") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return false;
      }
    });
  }

  public static class Capture<T extends PsiExpression> extends PsiExpressionPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }
  }
}
