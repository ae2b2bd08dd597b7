/*
 * Declares the operations a pass uses to build a routine's flow graph. It creates labels and binds
 * them to instructions, allocates pseudo-values and ties them to PSI elements, brackets nested
 * subroutines with enter and exit calls, and emits each kind of instruction. Each gen method
 * returns the instruction it creates. Operand values are mostly nullable, so results of
 * getElementValue can be passed straight in. The finished result is read from graph.
 */
package com.intellij.sql.dataFlow

import com.intellij.sql.dataFlow.instructions.SqlAssignmentInstruction
import com.intellij.sql.dataFlow.instructions.SqlCallInstruction
import com.intellij.sql.dataFlow.instructions.SqlConditionalJumpInstruction
import com.intellij.sql.dataFlow.instructions.SqlExpressionInstruction
import com.intellij.sql.dataFlow.instructions.SqlFlowGraph
import com.intellij.sql.dataFlow.instructions.SqlInstruction
import com.intellij.sql.dataFlow.instructions.SqlJumpInstruction
import com.intellij.sql.dataFlow.instructions.SqlLabel
import com.intellij.sql.dataFlow.instructions.SqlMarkInstruction
import com.intellij.sql.dataFlow.instructions.SqlMergeInstruction
import com.intellij.sql.dataFlow.instructions.SqlPseudoValue
import com.intellij.sql.dataFlow.instructions.SqlPseudoValueSource
import com.intellij.sql.dataFlow.instructions.SqlReadVariableInstruction
import com.intellij.sql.dataFlow.instructions.SqlReturnInstruction
import com.intellij.sql.dataFlow.instructions.SqlSpecialBinaryOpInstruction
import com.intellij.sql.dataFlow.instructions.SqlSubroutineDefinitionInstruction
import com.intellij.sql.dataFlow.instructions.SqlUnsupportedInstruction
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlReturnStatement
import com.intellij.sql.psi.SqlRoutineDefinition
import com.intellij.sql.psi.SqlVariableDefinition

interface SqlFlowGraphBuilder {
  /**
   * Set when this builder is nested inside another one.
   */
  val parentBuilder: SqlFlowGraphBuilder?

  fun newLabel(description: String? = null): SqlLabel

  /**
   * Creates the label and passes it to bindLabelToNext in the same step; the description goes
   * through unchanged.
   */
  fun newLabelToNext(description: String? = null): SqlLabel {
    return newLabel(description).apply { bindLabelToNext(this) }
  }

  fun bindLabelToNext(label: SqlLabel)

  fun bindLabel(label: SqlLabel, instruction: SqlInstruction)

  fun newPseudoValue(source: SqlPseudoValueSource): SqlPseudoValue

  fun getElementValue(element: SqlElement): SqlPseudoValue?

  fun bindValueToElement(value: SqlPseudoValue, element: SqlElement)

  fun getElementMark(element: SqlElement): SqlMarkInstruction?

  fun enterSubroutine(subroutine: SqlRoutineDefinition)

  fun exitSubroutine(subroutine: SqlRoutineDefinition)

  fun mark(element: SqlElement): SqlMarkInstruction

  /**
   * Takes a complete graph, so a nested routine's graph has to be built before its definition
   * instruction is emitted.
   */
  fun genSubroutineDefinition(flowGraph: SqlFlowGraph): SqlSubroutineDefinitionInstruction

  fun genVariableRead(expression: SqlReferenceExpression, variable: SqlVariableDefinition): SqlReadVariableInstruction

  fun genExpression(expression: SqlExpression): SqlExpressionInstruction

  fun genCall(expression: SqlFunctionCallExpression, arguments: List<SqlPseudoValue?>): SqlCallInstruction

  fun genSpecialBinaryOp(kind: SqlSpecialBinaryOpInstruction.Kind, lOperand: SqlPseudoValue?, rOperand: SqlPseudoValue?): SqlSpecialBinaryOpInstruction

  fun genAssignment(element: SqlElement, lValue: SqlVariableDefinition, rValue: SqlPseudoValue?): SqlAssignmentInstruction

  fun genJump(jumpTo: SqlLabel): SqlJumpInstruction

  /**
   * Targets are labels rather than instructions, so a jump can name code that is not emitted yet
   * and have its label bound later.
   */
  fun genConditionalJump(conditionValue: SqlPseudoValue?, jumpToWhenTrue: SqlLabel, jumpToWhenFalse: SqlLabel): SqlConditionalJumpInstruction

  fun genReturn(statement: SqlReturnStatement, returnedValue: SqlPseudoValue?): SqlReturnInstruction

  /**
   * Unlike most generators here, the input values must be non-null.
   */
  fun genMerge(element: SqlElement, inputValues: List<SqlPseudoValue>): SqlMergeInstruction

  fun genUnsupported(element: SqlElement): SqlUnsupportedInstruction

  val graph: SqlFlowGraph
}
