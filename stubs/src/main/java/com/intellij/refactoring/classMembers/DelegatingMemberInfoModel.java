// Stand-in for the host: a member-info model that hands every question to another model.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public class DelegatingMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> implements MemberInfoModel<T, M> {
  private final MemberInfoModel<T, M> myDelegatingTarget;

  public DelegatingMemberInfoModel(MemberInfoModel<T, M> delegatingTarget) {
    myDelegatingTarget = delegatingTarget;
  }

  public MemberInfoModel<T, M> getDelegatingTarget() {
    return myDelegatingTarget;
  }

  @Override
  public boolean isAbstractEnabled(M member) {
    return myDelegatingTarget.isAbstractEnabled(member);
  }

  @Override
  public int checkForProblems(M member) {
    return myDelegatingTarget.checkForProblems(member);
  }

  @Override
  public String getTooltipText(M member) {
    return myDelegatingTarget.getTooltipText(member);
  }
}
