package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * The inspection under whose name the annotator's duplicate-declaration check reports a let,
 * const or class declared again in its block; it adds no problems of its own when run as a visitor.
 */
public class JSRedeclarationOfBlockScopeInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(JSRedeclarationOfBlockScopeInspection.class);

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new PsiElementVisitor() {
    };
  }
}
