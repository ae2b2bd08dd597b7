// Stand-in for the host: answers "go to type declaration" for a symbol (extension point typeDeclarationProvider).
package com.intellij.codeInsight.navigation.actions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface TypeDeclarationProvider {
  /** The declarations of the symbol's type; null when this provider does not know the symbol. */
  PsiElement[] getSymbolTypeDeclarations(@NotNull PsiElement symbol);
}
