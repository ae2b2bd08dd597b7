// Stand-in for the host: the Ruby class hierarchy (no ancestors known here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

import java.util.List;

public final class SymbolHierarchy {
  private SymbolHierarchy() {
  }

  public static @NotNull List<ResolveAncestor> getAncestorsCaching(@NotNull Symbol symbol, @Nullable PsiElement place) {
    return List.of();
  }
}
