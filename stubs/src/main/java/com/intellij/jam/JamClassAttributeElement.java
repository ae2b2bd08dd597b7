// Stand-in for the host: an annotation attribute whose value is a class.
package com.intellij.jam;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.Nullable;

public interface JamClassAttributeElement {
  @Nullable PsiClass getValue();
}
