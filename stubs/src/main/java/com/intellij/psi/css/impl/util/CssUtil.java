// Stand-in for the host: CSS helpers; no stylesheets are indexed here, so scopes are the element's own and imports are none.
package com.intellij.psi.css.impl.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

public final class CssUtil {
  private CssUtil() {
  }

  public static int getLineNumber(@NotNull PsiElement element) {
    return 0;
  }

  public static @NotNull GlobalSearchScope getCompletionAndResolvingScopeForElement(@NotNull PsiElement element) {
    return element.getResolveScope();
  }

  public static @NotNull Set<VirtualFile> getImportedFiles(@NotNull PsiFile file, @Nullable PsiElement context, boolean recursive) {
    return Set.of();
  }
}
