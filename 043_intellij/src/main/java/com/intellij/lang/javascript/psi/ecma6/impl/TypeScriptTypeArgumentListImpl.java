/*
 * Holds the type arguments written between the angle brackets of a generic use and returns them as
 * TypeScript type elements, in source order.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;

public class TypeScriptTypeArgumentListImpl extends JSElementImpl implements TypeScriptTypeArgumentList {

  public TypeScriptTypeArgumentListImpl(final ASTNode node) {
    super(node);
  }

  /** Built from the tree alone: it has no stub. */
  @Override
  public TypeScriptTypeArgumentListStub getStub() {
    return null;
  }

  public TypeScriptType[] getTypeArguments() {
    // Only direct children whose type is in TYPESCRIPT_TYPES are taken, so commas and brackets are
    // skipped.
    ASTNode[] nodes = getNode().getChildren(JSElementTypes.TYPESCRIPT_TYPES);
    if (nodes.length == 0) {
      // Returns the shared constant empty array instead of allocating one when there are no
      // arguments.
      return TypeScriptType.EMPTY_ARRAY;
    }
    TypeScriptType[] typeArguments = new TypeScriptType[nodes.length];
    for(int i = 0; i < typeArguments.length; i++) {
      // Array positions match argument positions: <A, B> gives A at index 0 and B at index 1.
      typeArguments[i] = (TypeScriptType)nodes[i].getPsi();
    }
    return typeArguments;
  }
}
