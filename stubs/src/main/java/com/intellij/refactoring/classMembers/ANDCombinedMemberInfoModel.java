// Stand-in for the host: joins two member-info models; a member gets the worse of their two problem levels.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public class ANDCombinedMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> implements MemberInfoModel<T, M> {
  private final MemberInfoModel<T, M> myModel1;
  private final MemberInfoModel<T, M> myModel2;

  public ANDCombinedMemberInfoModel(MemberInfoModel<T, M> model1, MemberInfoModel<T, M> model2) {
    myModel1 = model1;
    myModel2 = model2;
  }

  public MemberInfoModel<T, M> getModel1() {
    return myModel1;
  }

  @Override
  public boolean isAbstractEnabled(M member) {
    return myModel1.isAbstractEnabled(member) && myModel2.isAbstractEnabled(member);
  }

  @Override
  public int checkForProblems(M member) {
    return Math.max(myModel1.checkForProblems(member), myModel2.checkForProblems(member));
  }

  @Override
  public String getTooltipText(M member) {
    String text = myModel1.getTooltipText(member);
    return text != null ? text : myModel2.getTooltipText(member);
  }
}
