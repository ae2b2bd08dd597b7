/*
 * An instruction with no data and no next link, dispatched to visitExitInstruction.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlExitInstruction : SqlInstruction {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitExitInstruction(this)
  }
}
