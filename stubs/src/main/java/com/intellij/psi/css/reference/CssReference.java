// Stand-in for the host: a reference from or into CSS, with its own "unresolved" message.
package com.intellij.psi.css.reference;

import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public interface CssReference extends PsiReference {
  @NotNull String getUnresolvedMessagePattern();
}
