package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSThrowStatement in the JavaScript tree. */
public class JSThrowStatementImpl extends JSElementImpl {
  public JSThrowStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}
