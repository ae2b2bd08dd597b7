// Stand-in for the host: a namespace part of a LESS mixin call (#ns in #ns > .mixin).
package org.jetbrains.plugins.less.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LESSNamespace implements CssElement, PsiNamedElement {
  @Override
  public abstract @Nullable String getName();

  public abstract @NotNull String getNamespace();

  public abstract @NotNull String getFullName();

  public abstract @NotNull String getPrefix();

  @Override
  public PsiElement setName(@NotNull String name) {
    return this;
  }
}
