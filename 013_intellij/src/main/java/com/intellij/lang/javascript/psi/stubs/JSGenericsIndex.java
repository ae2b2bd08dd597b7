package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Looks up the generic parameter names declared for a qualified type name. The host's indexes
 * hold no such entries here, so every lookup answers null: no generic parameters are known.
 */
public final class JSGenericsIndex {
  private JSGenericsIndex() {
  }

  @Nullable
  public static List<String> findGenericParameters(@NotNull String qName, @NotNull PsiFile file) {
    return null;
  }

  @Nullable
  public static List<String> findGenericParameters(@NotNull String qName, @NotNull GlobalSearchScope scope) {
    return null;
  }
}
