// Stand-in for the host: a call of a LESS mixin (.mixin(); or #ns > .mixin;).
package org.jetbrains.plugins.less.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LESSMixinInvocation extends CssElement, PsiNamedElement {
  @Override
  @Nullable String getName();

  @NotNull String getNamespace();

  @NotNull String getFullName();

  @NotNull String getPrefix();

  @Nullable PsiElement getFullNameIdentifier();
}
