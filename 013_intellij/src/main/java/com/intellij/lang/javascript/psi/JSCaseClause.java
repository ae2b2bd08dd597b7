package com.intellij.lang.javascript.psi;

/** A case or default clause of a switch statement. */
public interface JSCaseClause extends JSElement {
  /** The value compared; null for the default clause. */
  JSExpression getCaseExpression();

  boolean isDefault();

  JSStatement[] getStatements();

  /** The statements and declarations of the clause, in order. */
  JSSourceElement[] getStatementListItems();
}
