/*
 * A simple-flow instruction tied to a source element, carrying no value, dispatched to
 * visitMarkInstruction.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement

interface SqlMarkInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlElement> {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitMarkInstruction(this)
  }
}
