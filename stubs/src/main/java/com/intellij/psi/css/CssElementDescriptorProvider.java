// Stand-in for the host: supplies the CSS descriptors and style references of a context.
package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public abstract class CssElementDescriptorProvider {
  public abstract PsiReference getStyleReference(@NotNull PsiElement element, int start, int end, boolean caseSensitive);
}
