/*
 * A quick fix whose label names the modifier it removes; applying it deletes the problem's PSI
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
 * Removes the visibility modifier ({@code private}, {@code public}) the problem is on.
 */
final class RbsRemoveVisibilityModifierQuickFix implements LocalQuickFix {
  /**
   * Used only in the label; what is deleted is the descriptor's element.
   */
  private final @NotNull String myModifier;

  RbsRemoveVisibilityModifierQuickFix(@NotNull String modifier) {
    myModifier = modifier;
  }

  @Override
  public @NotNull String getName() {
    return RbsBundle.message("rbs.annotation.remove.visibility.modifier.quickfix.name", myModifier);
  }

  @Override
  public @NotNull String getFamilyName() {
    return RbsBundle.message("rbs.annotation.remove.visibility.modifier.quickfix.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement modifier = descriptor.getPsiElement();
    // Nothing happens when the descriptor has no element.
    if (modifier != null) {
      // Deletes only the element the descriptor points at; the member that carried the modifier
      // stays.
      modifier.delete();
    }
  }
}
