/*
 * A simple-flow instruction tied to an SQL expression that yields an output value, dispatched to
 * visitExpressionInstruction.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlExpression

interface SqlExpressionInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlExpression>, SqlInstructionWithValue {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitExpressionInstruction(this)
  }
}
