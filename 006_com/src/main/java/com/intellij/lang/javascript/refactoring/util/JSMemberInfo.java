package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A member of a JavaScript class offered by pull up, push down or extract: a field, a function, or an interface the
 * class implements (or, for an interface, extends).
 */
public class JSMemberInfo extends MemberInfoBase<JSAttributeListOwner> {
  private final boolean myExtendsNotImplements;

  public JSMemberInfo(@NotNull JSAttributeListOwner member) {
    this(member, false);
  }

  public JSMemberInfo(@NotNull JSAttributeListOwner member, boolean extendsNotImplements) {
    super(member);
    myExtendsNotImplements = extendsNotImplements;
    JSAttributeList attributeList = member.getAttributeList();
    isStatic = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
    displayName = member instanceof PsiNamedElement ? ((PsiNamedElement)member).getName() : null;
  }

  /** For an interface entry: whether it stands in the extends list rather than the implements list. */
  public boolean isExtendsNotImplements() {
    return myExtendsNotImplements;
  }

  /** Checks the member when it is one of the elements, unchecks it otherwise. */
  public void setChecked(@NotNull List<? extends JSElement> elements) {
    setChecked(elements.contains(getMember()));
  }

  /** Adds an info for every member of the class the filter takes, then for the interfaces it implements (or extends). */
  public static void extractClassMembers(@NotNull JSClass aClass, @NotNull List<? super JSMemberInfo> result,
                                         @NotNull MemberInfoBase.Filter<JSAttributeListOwner> filter) {
    for (Object member : aClass.getMembers()) {
      if (member instanceof JSAttributeListOwner && filter.includeMember((JSAttributeListOwner)member)) {
        result.add(new JSMemberInfo((JSAttributeListOwner)member));
      }
    }
    boolean isInterface = aClass.isInterface();
    JSClass[] interfaces = isInterface ? aClass.getSuperClasses() : aClass.getImplementedInterfaces();
    for (JSClass anInterface : interfaces) {
      if (anInterface != null && filter.includeMember(anInterface)) result.add(new JSMemberInfo(anInterface, isInterface));
    }
  }

  /** Puts the infos in the order their members stand in the source. */
  public static void sortByOffset(@NotNull List<JSMemberInfo> infos) {
    infos.sort(Comparator.comparingInt(info -> info.getMember().getTextOffset()));
  }

  /** The checked infos (of the members taken from the source class) that the condition accepts. */
  public static JSMemberInfo @NotNull [] getSelected(@NotNull List<JSMemberInfo> infos, @NotNull JSClass sourceClass,
                                                     @NotNull Condition<? super JSMemberInfo> condition) {
    List<JSMemberInfo> result = new ArrayList<>();
    for (JSMemberInfo info : infos) {
      if (info.isChecked() && condition.value(info)) result.add(info);
    }
    return result.toArray(new JSMemberInfo[0]);
  }

  /** The static members among the infos. */
  public static @NotNull List<JSAttributeListOwner> getStatics(JSMemberInfo @NotNull [] infos) {
    List<JSAttributeListOwner> result = new ArrayList<>();
    for (JSMemberInfo info : infos) {
      if (info.isStatic()) result.add(info.getMember());
    }
    return result;
  }
}
