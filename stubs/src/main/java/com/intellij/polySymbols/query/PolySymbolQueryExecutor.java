// Stand-in for the host: runs symbol queries for one location.
package com.intellij.polySymbols.query;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface PolySymbolQueryExecutor {
  /** The element the queries are made for. */
  @Nullable PsiElement getLocation();
}
