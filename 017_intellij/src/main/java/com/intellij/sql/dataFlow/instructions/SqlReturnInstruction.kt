/*
 * An instruction for a return statement that carries a possibly null returned value. It is not a
 * simple-flow instruction, so it has no next link.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlReturnStatement

interface SqlReturnInstruction : SqlInstruction, SqlInstructionWithSource<SqlReturnStatement> {
  val returnedValue: SqlPseudoValue?

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitReturnInstruction(this)
  }
}
