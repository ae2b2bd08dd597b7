// Stand-in for the host: a pattern that an element filter decides.
package com.intellij.psi.filters.position;

import com.intellij.psi.PsiElement;
import com.intellij.psi.filters.ElementFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterPattern implements com.intellij.patterns.ElementPattern<Object> {
  private final ElementFilter myFilter;

  public FilterPattern(@NotNull ElementFilter filter) {
    myFilter = filter;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    // This skips isClassAcceptable, which the IDE's pattern checks before isAcceptable.
    return o != null && myFilter.isAcceptable(o, o instanceof PsiElement ? (PsiElement)o : null);
  }
}
