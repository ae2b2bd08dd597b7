/*
 * A simple-flow instruction that assigns a possibly null pseudo value to a variable definition,
 * tied to a source element.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlVariableDefinition

interface SqlAssignmentInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlElement> {
  val lValue: SqlVariableDefinition
  val rValue: SqlPseudoValue?

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitAssignmentInstruction(this)
  }
}
