package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A statement with a label: label: statement. */
public interface JSLabeledStatement extends JSStatement {
  /** The labeled statement. */
  @Nullable
  JSStatement getStatement();

  /** The label's name token, or null. */
  default @Nullable com.intellij.psi.PsiElement getLabelIdentifier() {
    com.intellij.lang.ASTNode label = getNode().findChildByType(com.intellij.lang.javascript.JSTokenTypes.IDENTIFIER);
    return label != null ? label.getPsi() : null;
  }
}
