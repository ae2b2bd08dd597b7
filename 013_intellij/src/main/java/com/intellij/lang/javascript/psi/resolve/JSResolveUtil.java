package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of name and type resolution.
 */
public final class JSResolveUtil {
  private JSResolveUtil() {
  }

  /** The scope in which names used at {@code element} are resolved. */
  public static @NotNull GlobalSearchScope getResolveScope(@NotNull PsiElement element) {
    return element.getResolveScope();
  }

  /** The class that {@code element} is, or stands in. */
  public static @Nullable JSClass getClassOfContext(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JSClass.class, false);
  }
}
