/*
 * Adapts the generic uses-dependency model to JS members by adjusting, in doCheck, the problem
 * level the base class computed for a member.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;

import org.jetbrains.annotations.NotNull;

public class JSUsesDependencyMemberInfoModel extends AbstractUsesDependencyMemberInfoModel<JSAttributeListOwner, JSClass, JSMemberInfo> {
  public JSUsesDependencyMemberInfoModel(JSClass aClass, JSClass superClass, boolean recursive) {
    super(aClass, superClass, recursive);
  }

  protected int doCheck(@NotNull final JSMemberInfo memberInfo, final int problem) {
    final PsiElement member = memberInfo.getMember();

    // A computed problem of 2 on a member whose attribute list has the static modifier is lowered
    // to WARNING.
    if (problem == 2 &&
        member instanceof JSAttributeListOwner)
    {
      final JSAttributeList attributeList = ((JSAttributeListOwner)member).getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        return WARNING;
      }
    }
    // Any other value, or a member with no attribute list, is returned exactly as computed.
    return problem;
  }
}
