// Stand-in for the host: a navigation target standing for a PSI element.
package com.intellij.psi;

import com.intellij.pom.PomTarget;
import org.jetbrains.annotations.NotNull;

public class DelegatePsiTarget implements PomTarget {
  private final PsiElement myElement;

  public DelegatePsiTarget(@NotNull PsiElement element) {
    myElement = element;
  }

  public @NotNull PsiElement getNavigationElement() {
    return myElement;
  }
}
