package com.intellij.lang.javascript.psi;

/** A block of statements in braces. */
public interface JSBlockStatement extends JSStatement {
  JSStatement[] getStatements();

  /** The statements of the block, as statement-list items. */
  default JSSourceElement[] getStatementListItems() {
    return getStatements();
  }
}
