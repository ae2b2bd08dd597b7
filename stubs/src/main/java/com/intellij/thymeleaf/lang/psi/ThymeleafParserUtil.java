// Stand-in for the host: helpers of the Thymeleaf expression parser (the stand-in host infers no types).
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThymeleafParserUtil {
  private ThymeleafParserUtil() {
  }

  public static @Nullable PsiType getType(@NotNull ThymesElExpression expression) {
    return null;
  }
}
