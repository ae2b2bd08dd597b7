/*
 * Changes what the navigation bar shows for AspectJ source files and returns every other element
 * unchanged.
 */
package com.intellij.lang.aspectj.psi.presentation;

import com.intellij.ide.navigationToolbar.JavaNavBarExtension;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.lang.aspectj.util.FileIndexUtil;
import com.intellij.psi.PsiElement;

import java.util.List;

public class AspectJNavBarModelExtension extends JavaNavBarExtension {

  // A source file declaring exactly one aspect is shown as that aspect
  public PsiElement adjustElement(final PsiElement psiElement) {
    if (psiElement instanceof PsiAspectJFile && FileIndexUtil.isAspectJSourceFile((PsiAspectJFile)psiElement)) {
      final List<PsiAspect> aspects = ((PsiAspectJFile)psiElement).getAspects();
      if (aspects.size() == 1) {
        return aspects.get(0);
      }

      // Files with no aspect or with several aspects stay as the file itself.
      return psiElement;
    }

    return psiElement;
  }
}
