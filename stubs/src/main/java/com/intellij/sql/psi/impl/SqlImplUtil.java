// Stand-in for the host: PSI helpers of the SQL language engine.
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class SqlImplUtil {
  private SqlImplUtil() {
  }

  /** The element's parents, nearest first (the element itself excluded). */
  public static @NotNull JBIterable<PsiElement> sqlParents(@Nullable PsiElement element) {
    List<PsiElement> parents = new ArrayList<>();
    for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
      parents.add(e);
    }
    return JBIterable.from(parents);
  }

  public static @Nullable PsiElement sqlParent(@Nullable PsiElement element) {
    return element == null ? null : element.getParent();
  }
}
