/*
 * A simple-flow instruction yielding an output value. SqlSpecialBinaryOpInstruction overrides its
 * accept with a more specific visitor call.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlSpecialOpInstruction : SqlSimpleFlowInstruction, SqlInstructionWithValue {
  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitSpecialOpInstruction(this)
  }
}
