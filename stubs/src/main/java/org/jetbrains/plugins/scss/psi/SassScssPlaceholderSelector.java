// Stand-in for the host: a Sass %placeholder selector.
package org.jetbrains.plugins.scss.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssSelectorSuffix;
import org.jetbrains.annotations.Nullable;

public interface SassScssPlaceholderSelector extends CssSelectorSuffix, PsiNamedElement {
  boolean isInsideExtendStatement();

  @Nullable PsiElement getNameIdentifier();
}
