// Stand-in for the host: describes the usages view of a refactoring.
package com.intellij.usageView;

public interface UsageViewDescriptor {

  default com.intellij.psi.PsiElement @org.jetbrains.annotations.NotNull [] getElements() {
    return com.intellij.psi.PsiElement.EMPTY_ARRAY;
  }

  default String getProcessedElementsHeader() {
    return null;
  }

  default String getCodeReferencesText(int usagesCount, int filesCount) {
    return null;
  }

  default String getCommentReferencesText(int usagesCount, int filesCount) {
    return null;
  }
}
