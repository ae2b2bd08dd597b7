/*
 * An instruction with no data and no next link, dispatched to visitSinkInstruction.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlSinkInstruction : SqlInstruction {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitSinkInstruction(this)
  }
}
