// Stand-in for the host: the CDI plug-in's @Disposes model element.
package com.intellij.cdi.jam.lifecycle;

import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.Nullable;

public interface CdiDispose {
  @Nullable PsiMethod getPsiMethod();
}
