// Stand-in for the host: a variable declaration of the unified syntax tree.
package org.jetbrains.uast;

import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;

public interface UVariable extends UDeclaration {
  @NotNull PsiType getType();
}
