package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Where the type and signature checkers report what they find: an annotator or an inspection's
 * problems holder. T is what a reported problem turns into there (an annotation, or nothing).
 */
public interface JSProblemReporter<T> {
  /** The highlight type may be null for the reporter's default; the id names the inspection that owns the problem. */
  @Nullable T registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType problemHighlightType,
                              @Nullable String inspectionId, LocalQuickFix... fixes);
}
