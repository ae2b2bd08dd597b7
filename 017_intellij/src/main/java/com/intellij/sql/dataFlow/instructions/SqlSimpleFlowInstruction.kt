package com.intellij.sql.dataFlow.instructions

/** An instruction that flows on to the next one in the list. */
interface SqlSimpleFlowInstruction : SqlInstruction {
  val next: SqlInstruction?
}
