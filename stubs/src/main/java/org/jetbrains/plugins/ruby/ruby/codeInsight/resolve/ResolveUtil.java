// Stand-in for the host: the Ruby engine's resolve helpers (nothing resolves here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.resolve;

import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

public final class ResolveUtil {
  private ResolveUtil() {
  }

  public static @Nullable Symbol resolveToSymbolWithCaching(@Nullable PsiReference reference) {
    return null;
  }
}
