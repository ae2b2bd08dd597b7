/*
 * A simple-flow instruction tied to a source element that takes a list of possibly null input
 * values and yields one output value.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement

interface SqlMergeInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlElement>, SqlInstructionWithValue {
  val inputValues: List<SqlPseudoValue?>

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitMergeInstruction(this)
  }
}
