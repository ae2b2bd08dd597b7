// Stand-in for the host: LESS language helpers (visibility of declarations, overridden results).
package org.jetbrains.plugins.less;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public final class LessLangUtil {
  private LessLangUtil() {
  }

  public static boolean isVisibleDeclaration(@NotNull PsiElement declaration, @NotNull PsiElement context) {
    return true;
  }

  /** No declaration overrides another here, so nothing narrows the results. */
  public static @Nullable ResolveResult filterOverridedResults(@NotNull Collection<ResolveResult> results, @NotNull PsiElement context) {
    return null;
  }
}
