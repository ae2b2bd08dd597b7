// Stand-in for the host: one usage found by a refactoring.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];
  private final PsiElement myElement;
  private PsiReference myReference;
  /** Whether the usage was found by a dynamic (not resolved) reference. */
  public boolean myDynamicUsage;
  private com.intellij.openapi.util.ProperTextRange myRangeInElement;

  public UsageInfo(PsiElement element) {
    myElement = element;
  }

  public UsageInfo(PsiReference reference) {
    this(reference.getElement());
    myReference = reference;
    com.intellij.openapi.util.TextRange range = reference.getRangeInElement();
    myRangeInElement = new com.intellij.openapi.util.ProperTextRange(range.getStartOffset(), range.getEndOffset());
  }

  public PsiReference getReference() {
    return myReference;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public UsageInfo(PsiElement element, int startOffset, int endOffset, boolean nonCodeUsage) {
    this(element);
    myRangeInElement = new com.intellij.openapi.util.ProperTextRange(startOffset, endOffset);
  }

  /** The usage's range within its element; null where it was given none. */
  public com.intellij.openapi.util.ProperTextRange getRangeInElement() {
    return myRangeInElement;
  }

  public boolean isDynamicUsage() {
    return myDynamicUsage;
  }

  public void setDynamicUsage(boolean dynamicUsage) {
    myDynamicUsage = dynamicUsage;
  }
}
