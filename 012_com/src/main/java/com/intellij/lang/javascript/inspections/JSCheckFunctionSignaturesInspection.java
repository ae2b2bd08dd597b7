package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * The inspection under whose name the signature checks of the annotator report calls whose arguments do not fit
 * the called function; it adds no problems of its own when run as a visitor.
 */
public class JSCheckFunctionSignaturesInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(JSCheckFunctionSignaturesInspection.class);

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new PsiElementVisitor() {
    };
  }
}
