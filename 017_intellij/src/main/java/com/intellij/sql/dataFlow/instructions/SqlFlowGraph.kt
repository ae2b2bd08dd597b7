/*
 * Describes the control-flow graph of one SQL routine: the source routine, an optional parent for
 * nested routines, four distinguished endpoint instructions, the full instruction list and a
 * per-element value lookup.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlRoutineDefinition

interface SqlFlowGraph {
  val source: SqlRoutineDefinition

  /**
   * Parent flow graph, if this one is a subroutine
   */
  val parent: SqlFlowGraph?

  val entryPoint: SqlEntryInstruction

  val exitPoint: SqlExitInstruction

  val errorPoint: SqlErrorInstruction

  val sinkPoint: SqlSinkInstruction

  val instructions: List<SqlInstruction>

  fun getElementValue(element: SqlElement): SqlPseudoValue?
}
