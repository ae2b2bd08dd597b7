package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of a single (named) type, built over its syntax-tree node. */
public class ES6SingleTypeImpl extends JSElementImpl {
  public ES6SingleTypeImpl(ASTNode node) {
    super(node);
  }
}
