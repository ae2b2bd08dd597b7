/*
 * A simple-flow instruction tied to a source element and carrying no value, dispatched to
 * visitUnsupportedInstruction.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement

interface SqlUnsupportedInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlElement> {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitUnsupportedInstruction(this)
  }
}
