// Stand-in for the host: a target of "go to related symbol".
package com.intellij.navigation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GotoRelatedItem {
  private final PsiElement myElement;

  public GotoRelatedItem(@NotNull PsiElement element) {
    myElement = element;
  }

  public @Nullable PsiElement getElement() {
    return myElement;
  }

  public void navigate() {
  }
}
