package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a JavaScript declaration can be used: inside the function that declares it, or anywhere for a global one.
 */
public final class JSUseScopeProvider {
  private JSUseScopeProvider() {
  }

  /** The function the element is declared in, null for a top-level (global) element. */
  @Nullable
  public static PsiElement getLexicalScope(@NotNull PsiElement element) {
    return PsiTreeUtil.getContextOfType(element, JSFunction.class);
  }

  /** The function the element is declared in, or its file for a top-level element. */
  @Nullable
  public static PsiElement getLexicalScopeOrFile(@NotNull PsiElement element) {
    PsiElement scope = getLexicalScope(element);
    return scope != null ? scope : element.getContainingFile();
  }

  /** The element that bounds where the declaration can be used, null if it can be used anywhere. */
  @Nullable
  public static PsiElement getUseScopeElement(@NotNull PsiElement element) {
    return getLexicalScope(element);
  }

  @NotNull
  public static SearchScope findUseScope(@NotNull PsiElement element) {
    PsiElement scope = getUseScopeElement(element);
    return scope != null ? new LocalSearchScope(scope) : GlobalSearchScope.allScope(element.getProject());
  }
}
