// Stand-in for the host: a PSI element that wraps a non-PSI target.
package com.intellij.pom;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PomTargetPsiElement extends PsiElement {
  @NotNull PomTarget getTarget();
}
