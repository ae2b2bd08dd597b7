/*
 * Visits flow-graph instructions. Each typed visit method forwards by default to visitInstruction,
 * which does nothing, so a subclass overrides only the kinds it needs. Special binary operations
 * first pass through visitSpecialOpInstruction, which gives a two-level fallback. Each instruction
 * picks its method itself in accept, as SqlSubroutineDefinitionInstruction does.
 */
package com.intellij.sql.dataFlow.instructions

open class SqlInstructionVisitor {
  /**
   * Final fallback for every kind, so overriding it alone catches every instruction not handled by
   * a more specific override.
   */
  open fun visitInstruction(instruction: SqlInstruction) {

  }

  open fun visitEntryInstruction(instruction: SqlEntryInstruction) {
    visitInstruction(instruction)
  }

  open fun visitMarkInstruction(instruction: SqlMarkInstruction) {
    visitInstruction(instruction)
  }

  open fun visitDereferenceInstruction(instruction: SqlReadVariableInstruction) {
    visitInstruction(instruction)
  }

  open fun visitCallInstruction(instruction: SqlCallInstruction) {
    visitInstruction(instruction)
  }

  /**
   * Because of this forwarding, an override of visitSpecialOpInstruction also receives binary
   * special ops unless this method is overridden as well.
   */
  open fun visitSpecialBinaryOpInstruction(instruction: SqlSpecialBinaryOpInstruction) {
    visitSpecialOpInstruction(instruction)
  }

  open fun visitSpecialOpInstruction(instruction: SqlSpecialOpInstruction) {
    visitInstruction(instruction)
  }

  open fun visitExpressionInstruction(instruction: SqlExpressionInstruction) {
    visitInstruction(instruction)
  }

  open fun visitAssignmentInstruction(instruction: SqlAssignmentInstruction) {
    visitInstruction(instruction)
  }

  open fun visitJumpInstruction(instruction: SqlJumpInstruction) {
    visitInstruction(instruction)
  }

  open fun visitConditionalJumpInstruction(instruction: SqlConditionalJumpInstruction) {
    visitInstruction(instruction)
  }

  open fun visitMergeInstruction(instruction: SqlMergeInstruction) {
    visitInstruction(instruction)
  }

  open fun visitReturnInstruction(instruction: SqlReturnInstruction) {
    visitInstruction(instruction)
  }

  open fun visitSubroutineDeclarationInstruction(instruction: SqlSubroutineDefinitionInstruction) {
    visitInstruction(instruction)
  }

  open fun visitUnsupportedInstruction(instruction: SqlUnsupportedInstruction) {
    visitInstruction(instruction)
  }

  open fun visitExitInstruction(instruction: SqlExitInstruction) {
    visitInstruction(instruction)
  }

  open fun visitErrorInstruction(instruction: SqlErrorInstruction) {
    visitInstruction(instruction)
  }

  open fun visitSinkInstruction(instruction: SqlSinkInstruction) {
    visitInstruction(instruction)
  }
}
