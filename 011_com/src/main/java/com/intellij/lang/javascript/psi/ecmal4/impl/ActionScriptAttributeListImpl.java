package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.tree.IElementType;

/** PSI for the attribute list (modifiers and metadata) of an ActionScript declaration. */
public class ActionScriptAttributeListImpl extends JSAttributeListImpl {
  public ActionScriptAttributeListImpl(final ASTNode node) {
    super(node);
  }

  public ActionScriptAttributeListImpl(final JSAttributeListStub stub, final IElementType elementType) {
    super(stub, elementType);
  }
}
