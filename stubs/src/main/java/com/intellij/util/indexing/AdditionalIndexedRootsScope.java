// Stand-in for the host: a scope widened by the additionally indexed files (none here).
package com.intellij.util.indexing;

import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public class AdditionalIndexedRootsScope extends DelegatingGlobalSearchScope {
  public AdditionalIndexedRootsScope(@NotNull GlobalSearchScope baseScope, @NotNull AdditionalIndexableFileSet fileSet) {
    super(baseScope);
  }
}
