// Stand-in for the host: a Sass variable declaration ($name: value).
package org.jetbrains.plugins.scss.psi;

import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssElement;
import org.jetbrains.annotations.Nullable;

public interface SassScssVariableDeclaration extends CssElement, PsiNamedElement {
  @Override
  @Nullable String getName();
}
