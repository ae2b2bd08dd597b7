package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSForInStatement in the JavaScript tree. */
public class JSForInStatementImpl extends JSElementImpl {
  public JSForInStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}
