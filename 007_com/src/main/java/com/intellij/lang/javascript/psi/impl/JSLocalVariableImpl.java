package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSLocalVariable in the JavaScript tree. */
public class JSLocalVariableImpl extends JSElementImpl {
  public JSLocalVariableImpl(@NotNull ASTNode node) {
    super(node);
  }
}
