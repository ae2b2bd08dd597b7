package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import org.jetbrains.annotations.NotNull;

/** The node of JSLocalVariable in the JavaScript tree: a variable declared inside a function. */
public class JSLocalVariableImpl extends JSVariableImpl<JSVariableStub<JSVariable>, JSVariable> implements JSLocalVariable {
  public JSLocalVariableImpl(@NotNull ASTNode node) {
    super(node);
  }
}
