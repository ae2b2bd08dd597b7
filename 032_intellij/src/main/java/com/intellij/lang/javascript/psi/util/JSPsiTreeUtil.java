/*
 * Finds a child of a PSI element by skipping children of excluded classes; the helper tests by
 * runtime class, so subclasses of an excluded type are skipped too.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPsiTreeUtil {
  private JSPsiTreeUtil() {
  }

  /** The first child of the element that is of none of the given types, or null. */
  @SafeVarargs
  public static @Nullable PsiElement getChildExcludingTypes(@NotNull PsiElement element,
                                                            Class<? extends PsiElement> @NotNull ... excludedTypes) {
    // Children are walked in source order, so the earliest surviving one wins; with no excluded
    // types that is simply the first child, and a childless element gives null.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!isInstanceOfAny(child, excludedTypes)) return child;
    }
    return null;
  }

  private static boolean isInstanceOfAny(PsiElement element, Class<? extends PsiElement>[] types) {
    for (Class<? extends PsiElement> type : types) {
      if (type.isInstance(element)) return true;
    }
    return false;
  }
}
