/*
 * A quick fix whose label names the self type it removes; applying it passes the problem's element
 * to the list-deletion helper.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.util.RbsPsiEditUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the module self type the problem is on, with its comma in the list of self types.
 */
final class RbsRemoveModuleSelfTypeQuickFix implements LocalQuickFix {
  /**
   * Used only to build the label; the element that is removed comes from the descriptor.
   */
  private final @NotNull String mySelfTypeName;

  RbsRemoveModuleSelfTypeQuickFix(@NotNull String selfTypeName) {
    mySelfTypeName = selfTypeName;
  }

  @Override
  public @NotNull String getName() {
    return RbsBundle.message("rbs.annotation.remove.module.self.type.quickfix.name", mySelfTypeName);
  }

  @Override
  public @NotNull String getFamilyName() {
    return RbsBundle.message("rbs.annotation.remove.module.self.type.quickfix.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement selfType = descriptor.getPsiElement();
    // When the descriptor has no element, the fix does nothing.
    if (selfType != null) {
      // Goes through the list helper, unlike the upper-bound and visibility fixes, which call
      // delete on the element directly.
      RbsPsiEditUtil.deleteListElement(selfType);
    }
  }
}
