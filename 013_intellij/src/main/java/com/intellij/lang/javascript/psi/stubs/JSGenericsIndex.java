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
  /** The key doc comments with generic parameters are indexed under, by the qualified name of the class they document. */
  public static final com.intellij.psi.stubs.StubIndexKey<String, com.intellij.lang.javascript.psi.jsdoc.JSDocComment> KEY =
    com.intellij.psi.stubs.StubIndexKey.createIndexKey("js.generics.index");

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
