package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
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

  /** Its variables and destructuring elements, in order. */
  @Override
  public com.intellij.lang.javascript.psi.JSInitializerOwner[] getDeclarations() {
    return getStubOrPsiChildren(com.intellij.psi.tree.TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.VARIABLES,
      JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS), new com.intellij.lang.javascript.psi.JSInitializerOwner[0]);
  }

  /** The keyword token the statement has (a doc comment may stand before it), or null for another one such as using. */
  @Override
  public VarKeyword getVarKeyword() {
    ASTNode keyword = getNode().findChildByType(JSTokenTypes.VAR_MODIFIERS_WITHOUT_USING);
    return keyword == null ? null : VarKeyword.valueOf(keyword.getText().toUpperCase(java.util.Locale.ROOT));
  }

  /** A statement has no name of its own; its variables have. */
  @Override
  public String getName() {
    return null;
  }
}
