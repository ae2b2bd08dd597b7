/*
 * A simple-flow instruction tied to a reference expression and a variable definition that yields
 * an output value. Its visitor callback is visitDereferenceInstruction.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlVariableDefinition

interface SqlReadVariableInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlReferenceExpression>, SqlInstructionWithValue {
  val variable: SqlVariableDefinition

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitDereferenceInstruction(this)
  }
}
