package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.refactoring.classMembers.MemberInfoModel;

/** The interface-dependency half of the members check for a class's members (its defaults flag no member). */
public class JSInterfaceDependencyMemberInfoModel implements MemberInfoModel<JSAttributeListOwner, JSMemberInfo> {
  protected final JSClass myClass;

  public JSInterfaceDependencyMemberInfoModel(JSClass aClass) {
    myClass = aClass;
  }
}
