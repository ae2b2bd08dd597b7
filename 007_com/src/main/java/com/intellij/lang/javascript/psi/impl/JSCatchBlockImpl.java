package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import org.jetbrains.annotations.NotNull;

/** The node of JSCatchBlock in the JavaScript tree. */
public class JSCatchBlockImpl extends JSElementImpl implements JSCatchBlock {
  public JSCatchBlockImpl(@NotNull ASTNode node) {
    super(node);
  }
}
