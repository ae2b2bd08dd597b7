/*
 * A branch to one of two labels, chosen by a possibly null condition value.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlConditionalJumpInstruction : SqlInstruction {
  val conditionValue: SqlPseudoValue?
  val jumpToWhenTrue: SqlLabel
  val jumpToWhenFalse: SqlLabel

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitConditionalJumpInstruction(this)
  }
}
