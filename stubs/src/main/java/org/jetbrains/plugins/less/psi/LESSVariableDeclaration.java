// Stand-in for the host: a LESS variable declaration (@name: value), also a mixin parameter's declaration.
package org.jetbrains.plugins.less.psi;

import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.Nullable;

public interface LESSVariableDeclaration extends CssElement, PsiNamedElement {
  @Override
  @Nullable String getName();
}
