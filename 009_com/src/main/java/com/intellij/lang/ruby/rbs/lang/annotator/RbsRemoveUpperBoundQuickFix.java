/*
 * A quick fix whose label names the upper bound it removes; applying it deletes the problem's PSI
 * element directly.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the upper bound the problem is on, e.g. {@code < Foo} of {@code [T < Foo]}.
 */
final class RbsRemoveUpperBoundQuickFix implements LocalQuickFix {
  /**
   * Used only in the label; what is deleted is the descriptor's element.
   */
  private final @NotNull String myUpperBoundName;

  RbsRemoveUpperBoundQuickFix(@NotNull String upperBoundName) {
    myUpperBoundName = upperBoundName;
  }

  @Override
  public @NotNull String getName() {
    return RbsBundle.message("rbs.annotation.remove.upper.bound.quickfix.name", myUpperBoundName);
  }

  @Override
  public @NotNull String getFamilyName() {
    return RbsBundle.message("rbs.annotation.remove.upper.bound.quickfix.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement bound = descriptor.getPsiElement();
    // Nothing happens when the descriptor has no element.
    if (bound != null) {
      // Removes the whole element, so the descriptor must point at the bound itself, not at the
      // type variable that carries it.
      bound.delete();
    }
  }
}
