package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rewrites an existing attribute list with another access type: the list is written again for its owner with the
 * access type put in place of the one it had; a null access type leaves the list's own.
 */
public class JSChangeVisibilityHandler {
  private final JSAttributeList myAttributeList;
  private final @Nullable JSAttributeList.AccessType myAccessType;
  private final boolean myForNewClassMember;

  public JSChangeVisibilityHandler(@NotNull JSAttributeList attributeList,
                                   @Nullable JSAttributeList.AccessType accessType,
                                   boolean forNewClassMember) {
    myAttributeList = attributeList;
    myAccessType = accessType;
    myForNewClassMember = forNewClassMember;
  }

  public void apply() {
    PsiElement owner = myAttributeList.getParent();
    if (!(owner instanceof JSAttributeListOwner)) return;
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(myAttributeList);
    if (myAccessType != null) wrapper.overrideAccessType(myAccessType);
    wrapper.applyTo((JSAttributeListOwner)owner, myForNewClassMember);
  }
}
