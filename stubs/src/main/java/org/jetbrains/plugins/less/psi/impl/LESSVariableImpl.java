// Stand-in for the host: a use of a LESS variable (@name).
package org.jetbrains.plugins.less.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.NotNull;

public abstract class LESSVariableImpl implements CssElement, PsiNamedElement {
  @Override
  public abstract @NotNull String getName();

  @Override
  public PsiElement setName(@NotNull String name) {
    return this;
  }
}
