// Stand-in for the host: a use of a Sass variable ($name).
package org.jetbrains.plugins.scss.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.NotNull;

public abstract class SassScssVariableImpl implements CssElement, PsiNamedElement {
  @Override
  public abstract @NotNull String getName();

  @Override
  public PsiElement setName(@NotNull String name) {
    return this;
  }
}
