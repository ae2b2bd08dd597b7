// Stand-in for the host: a condition on PSI elements.
package com.intellij.psi.filters;

public interface ElementFilter {
  boolean isAcceptable(Object element, @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement context);

  /** Whether elements of the class can be accepted at all. */
  default boolean isClassAcceptable(Class hintClass) {
    return true;
  }
}
