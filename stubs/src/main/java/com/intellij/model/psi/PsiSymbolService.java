// Stand-in for the host: converts between PSI elements and symbols.
package com.intellij.model.psi;

import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiSymbolService {
  private static final PsiSymbolService INSTANCE = new PsiSymbolService();

  public static @NotNull PsiSymbolService getInstance() {
    return INSTANCE;
  }

  /** The symbol of a PSI element. */
  public @NotNull Symbol asSymbol(@NotNull PsiElement element) {
    return new PsiElementSymbol(element);
  }

  /** The PSI element a symbol of asSymbol stands for; null for other symbols. */
  public @Nullable PsiElement extractElementFromSymbol(@NotNull Symbol symbol) {
    return symbol instanceof PsiElementSymbol psiSymbol ? psiSymbol.element() : null;
  }

  private record PsiElementSymbol(@NotNull PsiElement element) implements Symbol {
    @Override
    public @NotNull Pointer<PsiElementSymbol> createPointer() {
      return Pointer.hardPointer(this);
    }
  }
}
