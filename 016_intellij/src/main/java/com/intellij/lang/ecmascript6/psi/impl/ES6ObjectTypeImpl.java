package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of an object type, built over its syntax-tree node. */
public class ES6ObjectTypeImpl extends JSElementImpl {
  public ES6ObjectTypeImpl(ASTNode node) {
    super(node);
  }
}
