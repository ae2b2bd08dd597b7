package com.intellij.sql.dataFlow.instructions

/** A value computed by the routine, named by the flow graph. */
interface SqlPseudoValue {
  val source: SqlPseudoValueSource
  val name: String
  /** The instruction that produces the value. */
  val createdAt: SqlInstructionWithValue?
}
