// Stand-in for the host: a usage of an element that a move or rename updates.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.usageView.UsageInfo;

public class MoveRenameUsageInfo extends UsageInfo {
  private final PsiElement myReferencedElement;

  public MoveRenameUsageInfo(PsiElement element, PsiReference reference, int startOffset, int endOffset,
                             PsiElement referencedElement, boolean nonCodeUsage) {
    super(element, startOffset, endOffset, nonCodeUsage);
    myReferencedElement = referencedElement;
  }

  public PsiElement getReferencedElement() {
    return myReferencedElement;
  }
}
