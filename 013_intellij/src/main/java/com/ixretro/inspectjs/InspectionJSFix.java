/*
 * Lets each inspection fix put its work in doFix: applyFix gets the project and the problem and
 * only forwards both to it.
 */
package com.ixretro.inspectjs;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * A quick fix of the JavaScript inspections: applying it runs doFix.
 */
public abstract class InspectionJSFix implements LocalQuickFix {
  /**
   * May throw IncorrectOperationException; applyFix neither catches nor wraps it.
   */
  protected abstract void doFix(Project project, ProblemDescriptor descriptor) throws IncorrectOperationException;

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    doFix(project, descriptor);
  }
}
