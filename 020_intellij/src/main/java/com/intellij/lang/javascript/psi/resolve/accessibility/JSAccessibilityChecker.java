package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * One rule of whether a declaration may be used from a place. Applies to the element kinds it names.
 */
public abstract class JSAccessibilityChecker {
  /** The kinds of element the rule is about; other elements always pass. */
  @NotNull
  protected abstract Collection<Class<? extends JSElement>> getSuitableClasses();

  /** The message key of the problem, or null when {@code element} may be used from {@code place}. */
  @Nullable
  protected abstract String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element);

  /** Whether the rule applies to this resolve. */
  public abstract boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor);

  /** The message key of the problem, or null when the element may be used (or is of no kind the rule names). */
  @Nullable
  public String check(@Nullable PsiElement place, @NotNull PsiElement element) {
    for (Class<? extends JSElement> aClass : getSuitableClasses()) {
      if (aClass.isInstance(element)) return checkImpl(place, element);
    }
    return null;
  }
}
