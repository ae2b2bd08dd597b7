// Stand-in for the host: flags chosen members that use members left behind (no usage analysis here: no member is flagged).
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractUsesDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>>
  implements MemberInfoModel<T, M> {
  protected final C myClass;
  protected C mySuperClass;
  protected final boolean myRecursive;

  public AbstractUsesDependencyMemberInfoModel(C aClass, C superClass, boolean recursive) {
    myClass = aClass;
    mySuperClass = superClass;
    myRecursive = recursive;
  }

  public void setSuperClass(C superClass) {
    mySuperClass = superClass;
  }

  @Override
  public int checkForProblems(@NotNull M memberInfo) {
    return doCheck(memberInfo, OK);
  }

  /** The problem level for the member, given the level its dependencies bring. */
  protected abstract int doCheck(@NotNull M memberInfo, int problem);
}
