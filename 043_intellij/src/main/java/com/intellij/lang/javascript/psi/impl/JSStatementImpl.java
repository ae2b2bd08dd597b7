package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStatement;
import org.jetbrains.annotations.NotNull;

/** The base of statements built over a syntax-tree node without a stub. */
public class JSStatementImpl extends JSElementImpl implements JSStatement {
  public JSStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}
