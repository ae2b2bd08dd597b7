// Stand-in for the host: a run configuration of one main class.
package com.intellij.execution;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.Nullable;

public interface SingleClassConfiguration {
  void setMainClass(@Nullable PsiClass psiClass);

  @Nullable PsiClass getMainClass();

  void setMainClassName(@Nullable String qualifiedName);
}
