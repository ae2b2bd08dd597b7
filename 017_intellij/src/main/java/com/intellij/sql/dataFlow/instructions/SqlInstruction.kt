package com.intellij.sql.dataFlow.instructions

interface SqlInstruction {
  /** Position in the owner graph's instruction list. */
  val index: Int
  val ownerGraph: SqlFlowGraph
  val successors: Collection<SqlInstruction>
  val predecessors: Collection<SqlInstruction>
  /** Labels bound to this instruction. */
  val incomingLabels: Collection<SqlLabel>
  /** Labels this instruction jumps to. */
  val labels: Collection<SqlLabel>

  fun accept(visitor: SqlInstructionVisitor)
}
