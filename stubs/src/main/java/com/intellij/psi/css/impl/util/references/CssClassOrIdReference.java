// Stand-in for the host: the CSS support's reference from text to a CSS class or id; no stylesheet is searched here, so it resolves to nothing.
package com.intellij.psi.css.impl.util.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CssClassOrIdReference extends PsiReferenceBase<PsiElement> {
  public CssClassOrIdReference(@NotNull PsiElement element, @Nullable TextRange range, boolean soft) {
    super(element, range, soft);
  }

  /** Whether the reference names an id rather than a class. */
  protected abstract boolean isId();

  protected boolean isExternalCssReference() {
    return false;
  }

  protected boolean hasExplicitIdMark() {
    return false;
  }

  protected boolean hasExplicitClassMark() {
    return false;
  }

  @Override
  public @Nullable PsiElement resolve() {
    return null;
  }
}
