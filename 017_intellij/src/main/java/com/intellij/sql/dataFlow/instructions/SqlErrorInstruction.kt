/*
 * An instruction with no data and no next link, dispatched to visitErrorInstruction.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlErrorInstruction : SqlInstruction {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitErrorInstruction(this)
  }
}
