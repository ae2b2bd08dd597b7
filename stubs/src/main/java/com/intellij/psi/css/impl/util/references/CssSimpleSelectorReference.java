// Stand-in for the host: the CSS support's reference from text to an element selector; no stylesheet is searched here, so it resolves to nothing.
package com.intellij.psi.css.impl.util.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssSimpleSelectorReference extends PsiReferenceBase<PsiElement> {
  public CssSimpleSelectorReference(@NotNull PsiElement element, @NotNull TextRange range, boolean soft) {
    super(element, range, soft);
  }

  @Override
  public @Nullable PsiElement resolve() {
    return null;
  }
}
