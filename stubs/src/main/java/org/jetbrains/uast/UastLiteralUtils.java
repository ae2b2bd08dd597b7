// Stand-in for the host: helpers of literals of the unified syntax tree.
package org.jetbrains.uast;

import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.Nullable;

public final class UastLiteralUtils {
  private UastLiteralUtils() {
  }

  public static @Nullable String getValueIfStringLiteral(@Nullable UElement element) {
    return element instanceof ULiteralExpression && ((ULiteralExpression)element).getValue() instanceof String
           ? (String)((ULiteralExpression)element).getValue() : null;
  }

  /**
   * Takes only the source element itself; UAST also searches its parents.
   */
  public static @Nullable PsiLanguageInjectionHost getPsiLanguageInjectionHost(@Nullable ULiteralExpression element) {
    return element != null && element.getSourcePsi() instanceof PsiLanguageInjectionHost ? (PsiLanguageInjectionHost)element.getSourcePsi() : null;
  }
}
