/*
 * A switch statement: the value switched on and its clauses.
 */
package com.intellij.lang.javascript.psi;

/** A switch statement. */
public interface JSSwitchStatement extends JSStatement {
  JSExpression getSwitchExpression();

  JSCaseClause[] getCaseClauses();
}
