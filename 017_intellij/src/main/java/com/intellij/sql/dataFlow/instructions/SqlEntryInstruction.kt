/*
 * A simple-flow instruction with no data, dispatched to visitEntryInstruction.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlEntryInstruction : SqlSimpleFlowInstruction {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitEntryInstruction(this)
  }
}
