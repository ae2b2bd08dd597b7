/*
 * A special operation over two possibly null operands whose only kind is EQUALS. It overrides the
 * parent's accept with its own visitor callback.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlSpecialBinaryOpInstruction : SqlSpecialOpInstruction {
  val kind: Kind
  val lOperand: SqlPseudoValue?
  val rOperand: SqlPseudoValue?

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitSpecialBinaryOpInstruction(this)
  }

  enum class Kind {
    EQUALS
  }
}
