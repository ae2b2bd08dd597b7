// Stand-in for the host: a LESS mixin (a ruleset that can be called).
package org.jetbrains.plugins.less.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.less.psi.impl.LessParameterList;

public interface LESSMixin extends CssElement {
  @Override
  @Nullable String getName();

  @NotNull PsiElement getTargetForReference();

  boolean hasParameters();

  @Nullable LessParameterList getParameterListElement();

  LessParameter @NotNull [] getParameters();
}
