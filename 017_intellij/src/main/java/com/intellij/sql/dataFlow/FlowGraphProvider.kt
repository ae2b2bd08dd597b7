/*
 * Runs a fresh DFABuildingVisitor over the routine and returns the flow graph that visitor built.
 */
package com.intellij.sql.dataFlow

import com.intellij.sql.dataFlow.instructions.SqlFlowGraph
import com.intellij.sql.psi.SqlRoutineDefinition

fun SqlRoutineDefinition.buildFlowGraph(): SqlFlowGraph {
  val visitor = DFABuildingVisitor()
  accept(visitor)
  return visitor.flowGraph
}
