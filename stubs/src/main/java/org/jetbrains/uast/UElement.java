// Stand-in for the host: an element of the unified syntax tree over Java and Kotlin.
package org.jetbrains.uast;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface UElement {
  default @Nullable UElement getUastParent() {
    return null;
  }

  default @Nullable PsiElement getSourcePsi() {
    return null;
  }
}
