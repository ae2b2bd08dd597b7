// Stand-in for the host: the Ruby engine's reference of a :symbol (resolves to nothing here).
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.basicTypes;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;

/**
 * Covers the symbol's whole text from offset 0; resolve gives null for every symbol in this stub.
 */
public class RSymbolReference implements PsiReference {
  private final RSymbol mySymbol;

  public RSymbolReference(@NotNull RSymbol symbol) {
    mySymbol = symbol;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return mySymbol;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return TextRange.create(0, mySymbol.getTextLength());
  }

  @Override
  public @Nullable PsiElement resolve() {
    return null;
  }
}
