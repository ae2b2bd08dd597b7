package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of a meta property (new.target, import.meta), built over its syntax-tree node. */
public class ES6MetaPropertyImpl extends JSElementImpl {
  public ES6MetaPropertyImpl(ASTNode node) {
    super(node);
  }
}
