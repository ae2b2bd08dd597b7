package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import org.jetbrains.annotations.NotNull;

/** A variable declared in a class body, {@code x} in {@code class A { x = 1 }}: a field of the class. */
public class JSFieldImpl extends JSVariableImpl<JSVariableStub<JSVariable>, JSVariable> implements JSField {
  public JSFieldImpl(@NotNull ASTNode node) {
    super(node);
  }
}
