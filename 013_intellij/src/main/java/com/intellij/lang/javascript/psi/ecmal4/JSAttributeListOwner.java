package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/** An element that may carry an attribute list (modifiers, access type). */
public interface JSAttributeListOwner extends JSElement {
  JSAttributeList getAttributeList();

  String getName();
}
