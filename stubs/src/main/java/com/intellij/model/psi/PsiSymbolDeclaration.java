// Stand-in for the host: a declaration of a symbol inside a PSI element.
package com.intellij.model.psi;

import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiSymbolDeclaration {
  @NotNull PsiElement getDeclaringElement();

  @NotNull TextRange getRangeInDeclaringElement();

  @NotNull Symbol getSymbol();

  default @NotNull TextRange getAbsoluteRange() {
    return getRangeInDeclaringElement().shiftRight(getDeclaringElement().getTextRange().getStartOffset());
  }
}
