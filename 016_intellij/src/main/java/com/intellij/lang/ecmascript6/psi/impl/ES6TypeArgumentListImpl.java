package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of a type argument list, built over its syntax-tree node. */
public class ES6TypeArgumentListImpl extends JSElementImpl {
  public ES6TypeArgumentListImpl(ASTNode node) {
    super(node);
  }
}
