// Stand-in for the host: Sass/SCSS language helpers (visibility of declarations, scopes with the Sass standard library).
package org.jetbrains.plugins.scss;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public final class SASSSCSSLangUtil {
  private SASSSCSSLangUtil() {
  }

  public static boolean isVisibleDeclaration(@NotNull PsiElement declaration, @NotNull PsiElement context) {
    return true;
  }

  /** No declaration overrides another here, so nothing narrows the results. */
  public static @Nullable ResolveResult filterOverridedResults(@NotNull Collection<ResolveResult> results, @NotNull PsiElement context) {
    return null;
  }

  public static @NotNull GlobalSearchScope searchScopeWithSassStdlib(@NotNull PsiElement context) {
    return context.getResolveScope();
  }
}
