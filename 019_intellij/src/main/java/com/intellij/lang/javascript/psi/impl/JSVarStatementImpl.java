package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSVariable;

/** A var, let or const statement; its variables are its children of the variable types. */
public class JSVarStatementImpl extends JSVarStatementBase {
  public JSVarStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public JSVariable[] getVariables() {
    return getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.VARIABLES, new JSVariable[0]);
  }

  /** A statement has no name of its own; its variables have. */
  @Override
  public String getName() {
    return null;
  }
}
