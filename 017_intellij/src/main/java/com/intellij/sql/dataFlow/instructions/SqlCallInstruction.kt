/*
 * A simple-flow instruction for a function call expression, taking a list of possibly null
 * argument values and yielding an output value.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlFunctionCallExpression

interface SqlCallInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlFunctionCallExpression>, SqlInstructionWithValue {
  val arguments: List<SqlPseudoValue?>

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitCallInstruction(this)
  }
}
