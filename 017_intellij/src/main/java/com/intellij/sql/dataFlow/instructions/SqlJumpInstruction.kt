/*
 * An unconditional jump: flow goes to the single label jumpTo.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlJumpInstruction : SqlInstruction {
  val jumpTo: SqlLabel

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitJumpInstruction(this)
  }
}
