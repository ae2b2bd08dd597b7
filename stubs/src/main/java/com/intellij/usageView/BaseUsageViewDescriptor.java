// Stand-in for the host: describes the usages view of a refactoring on given elements.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;

public class BaseUsageViewDescriptor implements UsageViewDescriptor {
  private final PsiElement[] myElements;

  public BaseUsageViewDescriptor(PsiElement... elements) {
    myElements = elements;
  }

  public PsiElement[] getElements() {
    return myElements;
  }
}
