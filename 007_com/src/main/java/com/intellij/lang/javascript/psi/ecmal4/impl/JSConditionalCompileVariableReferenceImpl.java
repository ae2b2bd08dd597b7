package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import org.jetbrains.annotations.NotNull;

/** The node of JSConditionalCompileVariableReference in the JavaScript tree. */
public class JSConditionalCompileVariableReferenceImpl extends JSElementImpl implements JSConditionalCompileVariableReference {
  public JSConditionalCompileVariableReferenceImpl(@NotNull ASTNode node) {
    super(node);
  }
}
