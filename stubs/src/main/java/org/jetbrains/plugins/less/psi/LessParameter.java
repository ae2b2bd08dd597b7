// Stand-in for the host: a parameter of a LESS mixin.
package org.jetbrains.plugins.less.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface LessParameter extends PsiElement {
  @Nullable String getName();

  @Nullable LESSVariableDeclaration getVariableDeclaration();
}
