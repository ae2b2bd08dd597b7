package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSTryStatement in the JavaScript tree. */
public class JSTryStatementImpl extends JSElementImpl {
  public JSTryStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}
