// Stand-in for the host: what a member list may offer and which problems a chosen member brings.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public interface MemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> {
  int OK = 0;
  int WARNING = 1;
  int ERROR = 2;

  default boolean isAbstractEnabled(M member) {
    return false;
  }

  /** OK, WARNING or ERROR for the member. */
  default int checkForProblems(M member) {
    return OK;
  }

  default String getTooltipText(M member) {
    return null;
  }
}
