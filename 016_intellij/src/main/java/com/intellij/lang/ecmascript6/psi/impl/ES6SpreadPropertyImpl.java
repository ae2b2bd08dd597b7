package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of a spread property of an object literal, built over its syntax-tree node. */
public class ES6SpreadPropertyImpl extends JSElementImpl {
  public ES6SpreadPropertyImpl(ASTNode node) {
    super(node);
  }
}
