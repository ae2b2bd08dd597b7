// Stand-in for the host: told before and after symbol references of an element are provided.
package com.intellij.polySymbols.references;

import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiExternalReferenceHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiPolySymbolReferenceProviderListener {
  default void beforeProvideReferences(@NotNull PsiExternalReferenceHost referenceHost, @Nullable Symbol targetSymbol) {
  }

  default void afterProvideReferences(@NotNull PsiExternalReferenceHost referenceHost, @Nullable Symbol targetSymbol) {
  }
}
