// Stand-in for the host: a problem an inspection found.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface ProblemDescriptor {
  ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  PsiElement getPsiElement();

  @NotNull String getDescriptionTemplate();

  @NotNull ProblemHighlightType getHighlightType();

  /** The quick fixes the inspection handed with the problem. */
  LocalQuickFix @NotNull [] getFixes();

  default PsiElement getStartElement() {
    return getPsiElement();
  }
}
