// Stand-in for the host: how Java elements appear in the navigation bar.
package com.intellij.ide.navigationToolbar;

import com.intellij.psi.PsiElement;

public class JavaNavBarExtension {
  public PsiElement adjustElement(PsiElement psiElement) {
    return psiElement;
  }
}
