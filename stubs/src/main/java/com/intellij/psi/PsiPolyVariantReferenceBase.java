// Stand-in for the host: a poly-variant reference over a range of its element's text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiPolyVariantReferenceBase<T extends PsiElement> extends PsiReferenceBase<T> implements PsiPolyVariantReference {
  public PsiPolyVariantReferenceBase(@NotNull T element) {
    super(element);
  }

  public PsiPolyVariantReferenceBase(@NotNull T element, @Nullable TextRange range) {
    super(element, range);
  }

  public PsiPolyVariantReferenceBase(@NotNull T element, boolean soft) {
    super(element, soft);
  }

  public PsiPolyVariantReferenceBase(@NotNull T element, @Nullable TextRange range, boolean soft) {
    super(element, range, soft);
  }

  /** The single target, if exactly one. */
  @Override
  public @Nullable PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? results[0].getElement() : null;
  }
}
