package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A type checker that reports nothing: every problem handed to it is dropped, so its checks
 * answer "no problem found" (null).
 */
public final class JSEmptyTypeChecker<T> extends JSTypeChecker<T> {
  private static final JSEmptyTypeChecker<?> INSTANCE = new JSEmptyTypeChecker<>();

  private JSEmptyTypeChecker() {
  }

  @SuppressWarnings("unchecked")
  public static <T> JSEmptyTypeChecker<T> getInstance() {
    return (JSEmptyTypeChecker<T>)INSTANCE;
  }

  @Override
  public T registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType type,
                           @Nullable HighlightDisplayLevel level, LocalQuickFix... fixes) {
    return null;
  }
}
