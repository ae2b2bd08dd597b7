package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of a bind expression (object::function), built over its syntax-tree node. */
public class JSBindExpressionImpl extends JSElementImpl {
  public JSBindExpressionImpl(ASTNode node) {
    super(node);
  }
}
