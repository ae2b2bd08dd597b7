// Stand-in for the host: finds usages of one element.
package com.intellij.find.findUsages;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class FindUsagesHandler {
  private final PsiElement myPsiElement;

  protected FindUsagesHandler(@NotNull PsiElement psiElement) {
    myPsiElement = psiElement;
  }

  public final @NotNull PsiElement getPsiElement() {
    return myPsiElement;
  }
}
