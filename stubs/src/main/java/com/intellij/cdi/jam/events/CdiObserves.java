// Stand-in for the host: the CDI plug-in's @Observes model element.
package com.intellij.cdi.jam.events;

import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.Nullable;

public interface CdiObserves {
  @Nullable PsiMethod getPsiMethod();
}
