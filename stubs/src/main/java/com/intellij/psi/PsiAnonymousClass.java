// Stand-in for the host: an anonymous Java class.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiAnonymousClass extends PsiClass {
  @NotNull PsiClassType getBaseClassType();
}
