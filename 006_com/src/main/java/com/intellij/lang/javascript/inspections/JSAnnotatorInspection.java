package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * The profile entry for the problems the JavaScript annotator reports without an inspection id of
 * their own: switching it off or suppressing it hides them. It finds nothing by itself; the
 * annotator does the reporting under its short name.
 */
public class JSAnnotatorInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(JSAnnotatorInspection.class);

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new PsiElementVisitor() {
    };
  }
}
