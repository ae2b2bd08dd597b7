/*
 * Represents a nested routine definition inside a flow graph: it carries that routine's own flow
 * graph and sends visitors to visitSubroutineDeclarationInstruction.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlRoutineDefinition

interface SqlSubroutineDefinitionInstruction : SqlSimpleFlowInstruction, SqlInstructionWithSource<SqlRoutineDefinition> {
  val flowGraph: SqlFlowGraph

  override fun accept(visitor: SqlInstructionVisitor) {
    visitor.visitSubroutineDeclarationInstruction(this)
  }
}
