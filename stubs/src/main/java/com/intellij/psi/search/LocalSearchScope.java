// Stand-in for the host: a scope made of the given elements.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Any file passes contains here; IntelliJ checks the elements' own files.
 */
public class LocalSearchScope extends SearchScope {
  private final PsiElement[] myScope;
  private String myDisplayName;

  public LocalSearchScope(@NotNull PsiElement... scope) {
    myScope = scope;
  }

  public LocalSearchScope(@NotNull PsiElement scope, @org.jetbrains.annotations.Nullable String displayName) {
    myScope = new PsiElement[]{scope};
    myDisplayName = displayName;
  }

  @Override
  public @NotNull String getDisplayName() {
    return myDisplayName != null ? myDisplayName : super.getDisplayName();
  }

  public PsiElement @NotNull [] getScope() {
    return myScope;
  }
}
