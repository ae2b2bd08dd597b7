/*
 * Builds the control-flow graph of one SQL routine as a flat list of instructions, where each
 * instruction's position in the list is its index. Callers emit instructions through the gen*
 * methods, create labels and later bind them to positions, and finish with exitSubroutine, which
 * appends the exit, error and sink instructions. The same object then serves as the finished
 * SqlFlowGraph. Predecessor and incoming-label maps are built lazily from the completed list.
 * Reading graph freezes the builder, and after that every method that calls checkMutable throws.
 */
package com.intellij.sql.dataFlow

import com.intellij.sql.dataFlow.instructions.SqlAssignmentInstruction
import com.intellij.sql.dataFlow.instructions.SqlCallInstruction
import com.intellij.sql.dataFlow.instructions.SqlConditionalJumpInstruction
import com.intellij.sql.dataFlow.instructions.SqlEntryInstruction
import com.intellij.sql.dataFlow.instructions.SqlErrorInstruction
import com.intellij.sql.dataFlow.instructions.SqlExitInstruction
import com.intellij.sql.dataFlow.instructions.SqlExpressionInstruction
import com.intellij.sql.dataFlow.instructions.SqlFlowGraph
import com.intellij.sql.dataFlow.instructions.SqlInstruction
import com.intellij.sql.dataFlow.instructions.SqlInstructionWithValue
import com.intellij.sql.dataFlow.instructions.SqlJumpInstruction
import com.intellij.sql.dataFlow.instructions.SqlLabel
import com.intellij.sql.dataFlow.instructions.SqlMarkInstruction
import com.intellij.sql.dataFlow.instructions.SqlMergeInstruction
import com.intellij.sql.dataFlow.instructions.SqlPseudoValue
import com.intellij.sql.dataFlow.instructions.SqlPseudoValueSource
import com.intellij.sql.dataFlow.instructions.SqlReadVariableInstruction
import com.intellij.sql.dataFlow.instructions.SqlReturnInstruction
import com.intellij.sql.dataFlow.instructions.SqlSimpleFlowInstruction
import com.intellij.sql.dataFlow.instructions.SqlSinkInstruction
import com.intellij.sql.dataFlow.instructions.SqlSpecialBinaryOpInstruction
import com.intellij.sql.dataFlow.instructions.SqlSpecialOpInstruction
import com.intellij.sql.dataFlow.instructions.SqlSubroutineDefinitionInstruction
import com.intellij.sql.dataFlow.instructions.SqlUnsupportedInstruction
import com.intellij.sql.dataFlow.instructions.getFullName
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlReturnStatement
import com.intellij.sql.psi.SqlRoutineDefinition
import com.intellij.sql.psi.SqlVariableDefinition
import com.intellij.util.containers.MultiMap

/**
 * Acts as both builder and graph, so the object returned by graph is this same instance, not a
 * copy.
 */
internal class SqlFlowGraphBuilderImpl(
  private val subroutine: SqlRoutineDefinition,
  override val parentBuilder: SqlFlowGraphBuilder?
) : SqlFlowGraphBuilder, SqlFlowGraph {
  /**
   * Holds the instructions in emission order; the instruction at position i always has index i,
   * because addInstruction is the only place that appends.
   */
  override val instructions = ArrayList<SqlInstruction>()

  /**
   * Set once, by the first read of graph, and never cleared.
   */
  private var isFrozen = false
  private fun checkMutable() {
    if (isFrozen) throw AssertionError("Flow graph build is frozen")
  }

  /**
   * Records the special instructions before appending them, so the one-shot setters reject a
   * second entry, exit, error or sink instruction. A mark instruction with a non-null source also
   * becomes the mark for that element, and a later mark of the same element replaces it.
   */
  private fun <T : SqlInstructionImpl> addInstruction(instruction: T): T {
    when (instruction) {
      is SqlEntryInstruction -> entryPoint_ = instruction
      is SqlExitInstruction -> exitPoint_ = instruction
      is SqlErrorInstruction -> errorPoint_ = instruction
      is SqlSinkInstruction -> sinkPoint_ = instruction
      is SqlMarkInstruction -> instruction.source?.let { markingMap[it] = instruction }
    }
    // The append must come before the index is taken; for a list of 4, the new instruction lands
    // at 4 and lastIndex is then 4.
    instructions.add(instruction)
    instruction.index = instructions.lastIndex
    return instruction
  }

  /**
   * Resolved on first access, and reading the parent builder's graph freezes that parent builder.
   */
  override val parent: SqlFlowGraph? by lazy { parentBuilder?.graph }

  /**
   * Throws until enterSubroutine has added the entry instruction; the three getters below behave
   * the same way for exitSubroutine's instructions.
   */
  override val entryPoint: SqlEntryInstruction
    get() = entryPoint_ ?: throw AssertionError("Uninitialized entry point")
  override val exitPoint: SqlExitInstruction
    get() = exitPoint_ ?: throw AssertionError("Uninitialized exit point")
  override val errorPoint: SqlErrorInstruction
    get() = errorPoint_ ?: throw AssertionError("Uninitialized error point")
  override val sinkPoint: SqlSinkInstruction
    get() = sinkPoint_ ?: throw AssertionError("Uninitialized sink point")

  /**
   * Each special point can be assigned only once; a second assignment throws instead of silently
   * replacing the first.
   */
  private var entryPoint_: SqlEntryInstruction? = null
    set(value) {
      if (field != null) throw AssertionError("Entry point is already initialized")
      field = value
    }
  private var exitPoint_: SqlExitInstruction? = null
    set(value) {
      if (field != null) throw AssertionError("Exit point is already initialized")
      field = value
    }
  private var errorPoint_: SqlErrorInstruction? = null
    set(value) {
      if (field != null) throw AssertionError("Error point is already initialized")
      field = value
    }
  private var sinkPoint_: SqlSinkInstruction? = null
    set(value) {
      if (field != null) throw AssertionError("Sink point is already initialized")
      field = value
    }

  /**
   * Inverts every instruction's successors on first access only, so it reflects just the
   * instructions present at that moment. Predecessor queries should therefore wait until the graph
   * is complete.
   */
  private val predecessorMap by lazy {
    MultiMap<SqlInstruction, SqlInstruction>().also { predecessorMap ->
      instructions.forEach { sqlInstruction ->
        sqlInstruction.successors.forEach { successor ->
          predecessorMap.putValue(successor, sqlInstruction)
        }
      }
    }
  }

  /**
   * Every label created by newLabel, in creation order; its size gives the next label's number.
   */
  private val labels = ArrayList<SqlLabel>()

  /**
   * Maps each bound label's target instruction to its labels, computed once on first access.
   * Labels that are unbound at that point, or whose index points past the list, are left out.
   */
  private val incomingLabelMap by lazy {
    MultiMap<SqlInstruction, SqlLabel>().also { incomingLabelMap ->
      labels.forEach { label ->
        label.instruction?.let { instruction ->
          incomingLabelMap.putValue(instruction, label)
        }
      }
    }
  }

  /**
   * Names are sequential: the three routineInfo labels created during construction take L0, L1 and
   * L2, so the first caller-created label is L3.
   */
  override fun newLabel(description: String?): SqlLabel {
    checkMutable()
    return SqlLabelImpl("L${labels.size}", description).also {
      labels.add(it)
    }
  }

  /**
   * Points the label at the index the next added instruction will receive. With 7 instructions it
   * binds to 7, and label.instruction stays null until an eighth instruction is appended.
   */
  override fun bindLabelToNext(label: SqlLabel) {
    checkMutable()
    (label as? SqlLabelImpl)?.instructionIndex = instructions.size
  }

  /**
   * Labels that are not SqlLabelImpl are ignored without an error, both here and in
   * bindLabelToNext.
   */
  override fun bindLabel(label: SqlLabel, instruction: SqlInstruction) {
    checkMutable()
    (label as? SqlLabelImpl)?.instructionIndex = instruction.index
  }

  /**
   * Shared by all pseudo-values of this builder, so names count up across the whole graph.
   */
  private var pseudoValueCount = 0
  /**
   * A value created from a PSI element is also registered as that element's value, and it replaces
   * any earlier value for the same element. NoSource values are not registered.
   */
  override fun newPseudoValue(source: SqlPseudoValueSource): SqlPseudoValueImpl {
    checkMutable()
    return SqlPseudoValueImpl(source).also { value ->
      (source as? SqlPseudoValueSource.Psi)?.let { bindValueToElement(value, it.element) }
    }
  }

  private val valueByElement = HashMap<SqlElement, SqlPseudoValue>()

  override fun getElementValue(element: SqlElement): SqlPseudoValue? = valueByElement[element]

  /**
   * Has no checkMutable call, so element values can still be rebound after the graph is frozen.
   */
  override fun bindValueToElement(value: SqlPseudoValue, element: SqlElement) {
    valueByElement[element] = value
  }

  /**
   * Filled only by addInstruction, which registers mark instructions under their source elements.
   */
  private val markingMap = HashMap<SqlElement, SqlMarkInstruction>()

  override fun getElementMark(element: SqlElement): SqlMarkInstruction? {
    return markingMap[element]
  }

  /**
   * Initialized after labels so newLabel can append to it. These three labels are bound only by
   * exitSubroutine.
   */
  private val routineInfo: RoutineInfo = RoutineInfo(
    subroutine,
    newLabel("Exit point"),
    newLabel("Error point"),
    newLabel("Sink point")
  )

  /**
   * Must be called before any instruction that should follow the entry. A second call throws
   * because the entry point is set once.
   */
  override fun enterSubroutine(subroutine: SqlRoutineDefinition) {
    checkMutable()
    addInstruction(SqlEntryInstructionImpl())
  }

  /**
   * The fixed order exit, error, sink binds each routine label to its own instruction and makes
   * the sink the last instruction in the list. The labels come from routineInfo, not from the
   * subroutine argument.
   */
  override fun exitSubroutine(subroutine: SqlRoutineDefinition) {
    checkMutable()
    bindLabelToNext(routineInfo.exitLabel)
    addInstruction(SqlExitInstructionImpl())
    bindLabelToNext(routineInfo.errorLabel)
    addInstruction(SqlErrorInstructionImpl())
    bindLabelToNext(routineInfo.sinkLabel)
    addInstruction(SqlSinkInstructionImpl())
  }

  override fun genSubroutineDefinition(
    flowGraph: SqlFlowGraph
  ): SqlSubroutineDefinitionInstruction {
    checkMutable()
    return addInstruction(SqlSubroutineDefinitionInstructionImpl(flowGraph))
  }

  /**
   * The output value is created before the instruction exists, so createdAt is filled in
   * afterwards; the same pattern is used by every gen* method that produces a value.
   */
  override fun genVariableRead(
    expression: SqlReferenceExpression,
    variable: SqlVariableDefinition
  ): SqlReadVariableInstruction {
    checkMutable()
    val outputValue = newPseudoValue(SqlPseudoValueSource.Psi(expression))
    return addInstruction(
      SqlReadVariableInstructionImpl(
        expression,
        variable,
        outputValue
      )
    ).also { outputValue.createdAt = it }
  }

  override fun genExpression(expression: SqlExpression): SqlExpressionInstruction {
    checkMutable()
    val outputValue = newPseudoValue(SqlPseudoValueSource.Psi(expression))
    return addInstruction(
      SqlExpressionInstructionImpl(
        expression,
        outputValue
      )
    ).also { outputValue.createdAt = it }
  }

  override fun genCall(
    expression: SqlFunctionCallExpression,
    arguments: List<SqlPseudoValue?>
  ): SqlCallInstruction {
    checkMutable()
    val outputValue = newPseudoValue(SqlPseudoValueSource.Psi(expression))
    return addInstruction(
      SqlCallInstructionImpl(
        expression,
        arguments,
        outputValue
      )
    ).also { outputValue.createdAt = it }
  }

  /**
   * The result has no PSI source, so it is never reachable through getElementValue.
   */
  override fun genSpecialBinaryOp(
    kind: SqlSpecialBinaryOpInstruction.Kind,
    lOperand: SqlPseudoValue?,
    rOperand: SqlPseudoValue?
  ): SqlSpecialBinaryOpInstruction {
    checkMutable()
    val outputValue = newPseudoValue(SqlPseudoValueSource.NoSource)
    return addInstruction(
      SqlSpecialBinaryOpInstructionImpl(
        kind,
        lOperand,
        rOperand,
        outputValue
      )
    ).also { outputValue.createdAt = it }
  }

  /**
   * Produces no pseudo-value; the assignment only links a variable to an existing value, which may
   * be null.
   */
  override fun genAssignment(element: SqlElement, lValue: SqlVariableDefinition, rValue: SqlPseudoValue?): SqlAssignmentInstruction {
    checkMutable()
    return addInstruction(SqlAssignmentInstructionImpl(element, lValue, rValue))
  }

  override fun genJump(jumpTo: SqlLabel): SqlJumpInstruction {
    checkMutable()
    return addInstruction(SqlJumpInstructionImpl(jumpTo))
  }

  /**
   * Branch targets are labels, so they can be bound after this instruction is emitted, for example
   * when an IF body is generated later.
   */
  override fun genConditionalJump(
    conditionValue: SqlPseudoValue?,
    jumpToWhenTrue: SqlLabel,
    jumpToWhenFalse: SqlLabel
  ): SqlConditionalJumpInstruction {
    checkMutable()
    return addInstruction(SqlConditionalJumpInstructionImpl(conditionValue, jumpToWhenTrue, jumpToWhenFalse))
  }

  /**
   * The merged result is registered as the element's value and replaces any value that was bound
   * to it earlier.
   */
  override fun genMerge(element: SqlElement, inputValues: List<SqlPseudoValue>): SqlMergeInstruction {
    checkMutable()
    val outputValue = newPseudoValue(SqlPseudoValueSource.Psi(element))
    return addInstruction(
      SqlMergeInstructionImpl(element, inputValues, outputValue)
    ).also { outputValue.createdAt = it }
  }

  /**
   * Afterwards getElementMark(element) returns this instruction through the registration made in
   * addInstruction.
   */
  override fun mark(element: SqlElement): SqlMarkInstruction {
    checkMutable()
    return addInstruction(SqlMarkInstructionImpl(element))
  }

  /**
   * The return instruction's only label is the routine exit label, so control leaves through the
   * exit instruction.
   */
  override fun genReturn(statement: SqlReturnStatement, returnedValue: SqlPseudoValue?): SqlReturnInstruction {
    checkMutable()
    return addInstruction(SqlReturnInstructionImpl(statement, returnedValue))
  }

  override fun genUnsupported(element: SqlElement): SqlUnsupportedInstruction {
    checkMutable()
    return addInstruction(SqlUnsupportedInstructionImpl(element))
  }

  // Obtaining the graph freezes the builder against further changes
  override val graph: SqlFlowGraph get() = if (isFrozen) this else this.also { isFrozen = true }

  /**
   * Always the routine passed to the constructor.
   */
  override val source: SqlRoutineDefinition get() = subroutine

  /**
   * Groups the routine with the three labels that exitSubroutine binds to its closing
   * instructions.
   */
  class RoutineInfo(
    val routine: SqlRoutineDefinition,
    val exitLabel: SqlLabel,
    val errorLabel: SqlLabel,
    val sinkLabel: SqlLabel
  )

  /**
   * Resolves its target through the builder's instruction list, so binding stores only an index.
   */
  inner class SqlLabelImpl(
    override val name: String,
    override val description: String?
  ) : SqlLabel {
    /**
     * Stays at -1 until it is bound; getOrNull(-1) then yields null.
     */
    var instructionIndex = -1

    override val instruction: SqlInstruction? get() = instructions.getOrNull(instructionIndex)

    override fun toString(): String = this.getFullName()
  }

  /**
   * The name is assigned at construction and is not tied to where the value is later used.
   */
  inner class SqlPseudoValueImpl(
    override val source: SqlPseudoValueSource
  ) : SqlPseudoValue {
    /**
     * The pre-increment makes numbering start at 1: the first value is <v1>, the second <v2>.
     */
    override val name = "<v${++pseudoValueCount}>"

    override var createdAt: SqlInstructionWithValue? = null

    override fun toString(): String = name
  }

  /**
   * Base for every instruction. Index is -1 until addInstruction places it in the list.
   */
  abstract inner class SqlInstructionImpl : SqlInstruction {
    override var index: Int = -1

    /**
     * Reads graph, so asking any instruction for its owner graph freezes the builder.
     */
    override val ownerGraph: SqlFlowGraph get() = graph

    /**
     * Cached after the first read, so later label bindings are not reflected once successors have
     * been read.
     */
    override val successors: Collection<SqlInstruction> by lazy { computeSuccessors(this) }
    /**
     * Reading predecessors on any instruction triggers the one-time build of predecessorMap.
     */
    override val predecessors: Collection<SqlInstruction> get() = predecessorMap[this]

    override val incomingLabels: Collection<SqlLabel> get() = incomingLabelMap[this]
    override val labels: Collection<SqlLabel> get() = emptyList()
  }

  /**
   * Instructions that simply fall through to the next list entry, with no labels of their own.
   */
  abstract inner class SqlSimpleFlowInstructionImpl :
    SqlInstructionImpl(),
    SqlSimpleFlowInstruction {
    /**
     * Null for the last instruction; getOrNull keeps the last index from throwing.
     */
    override val next: SqlInstruction? get() = instructions.getOrNull(index + 1)
    /**
     * Overrides the lazy base computation; this value is derived from the current list each time
     * it is read.
     */
    override val successors: Collection<SqlInstruction> get() = listOfNotNull(next)
  }

  inner class SqlAssignmentInstructionImpl(
    override val source: SqlElement,
    override val lValue: SqlVariableDefinition,
    override val rValue: SqlPseudoValue?
  ) : SqlSimpleFlowInstructionImpl(), SqlAssignmentInstruction {
    /**
     * For example, assigning <v3> to variable x prints "x := <v3>".
     */
    override fun toString(): String =  "${lValue.name} := $rValue"
  }

  inner class SqlCallInstructionImpl(
    override val source: SqlFunctionCallExpression,
    override val arguments: List<SqlPseudoValue?>,
    override val outputValue: SqlPseudoValue?
  ) : SqlSimpleFlowInstructionImpl(), SqlCallInstruction {
    override fun toString(): String = "call(${arguments.joinToString()} -> $outputValue)"
  }

  inner class SqlConditionalJumpInstructionImpl(
    override val conditionValue: SqlPseudoValue?,
    override val jumpToWhenTrue: SqlLabel,
    override val jumpToWhenFalse: SqlLabel
  ) : SqlInstructionImpl(),
      SqlConditionalJumpInstruction {
    /**
     * Order matters to consumers: the true target always comes first, then the false target.
     */
    override val labels: Collection<SqlLabel> get() = listOf(jumpToWhenTrue, jumpToWhenFalse)

    override fun toString(): String = "if($conditionValue, $jumpToWhenTrue, $jumpToWhenFalse)"
  }

  inner class SqlReadVariableInstructionImpl(
    override val source: SqlReferenceExpression,
    override val variable: SqlVariableDefinition,
    override val outputValue: SqlPseudoValue?
  ) : SqlSimpleFlowInstructionImpl(), SqlReadVariableInstruction {
    override fun toString(): String = "read(${variable.name}) -> $outputValue"
  }

  inner class SqlEntryInstructionImpl :
    SqlSimpleFlowInstructionImpl(), SqlEntryInstruction {
    override fun toString() = "entry"
  }

  /**
   * Its only label is the sink label, the same as the exit instruction's.
   */
  inner class SqlErrorInstructionImpl : SqlInstructionImpl(), SqlErrorInstruction {
    override val labels: Collection<SqlLabel> get() = listOf(routineInfo.sinkLabel)

    override fun toString(): String = "err"
  }

  /**
   * Both the normal exit and the error exit lead to the sink label.
   */
  inner class SqlExitInstructionImpl : SqlInstructionImpl(), SqlExitInstruction {
    override val labels: Collection<SqlLabel> get() = listOf(routineInfo.sinkLabel)

    override fun toString(): String = "exit"
  }

  inner class SqlExpressionInstructionImpl(
    override val source: SqlExpression,
    override val outputValue: SqlPseudoValue?
  ) : SqlSimpleFlowInstructionImpl(),
      SqlExpressionInstruction {
    override fun toString(): String = "eval() -> $outputValue"
  }

  inner class SqlJumpInstructionImpl(
    override val jumpTo: SqlLabel
  ) : SqlInstructionImpl(),
      SqlJumpInstruction {
    override val labels: Collection<SqlLabel> get() = listOf(jumpTo)

    override fun toString(): String = "jump($jumpTo)"
  }

  /**
   * Prints the exit label's name; with the constructor labels, returning <v2> prints
   * "ret(<v2>|L0)".
   */
  inner class SqlReturnInstructionImpl(
    override val source: SqlReturnStatement,
    override val returnedValue: SqlPseudoValue?
  ) : SqlInstructionImpl(),
      SqlReturnInstruction {
    override fun toString(): String = "ret($returnedValue|${routineInfo.exitLabel.name})"

    override val labels: Collection<SqlLabel> get() = listOf(routineInfo.exitLabel)
  }

  /**
   * Adds no labels of its own, so it inherits the empty label list from the base class.
   */
  inner class SqlSinkInstructionImpl :
    SqlInstructionImpl(), SqlSinkInstruction {
    override fun toString() = "sink"
  }

  /**
   * Keeps the output value for special operators; subclasses add their operands.
   */
  abstract inner class SqlSpecialOpInstructionImpl(
    override val outputValue: SqlPseudoValue?
  ) : SqlSimpleFlowInstructionImpl(),
      SqlSpecialOpInstruction

  inner class SqlSpecialBinaryOpInstructionImpl(
    override val kind: SqlSpecialBinaryOpInstruction.Kind,
    override val lOperand: SqlPseudoValue?,
    override val rOperand: SqlPseudoValue?,
    outputValue: SqlPseudoValue?
  ) : SqlSpecialOpInstructionImpl(outputValue),
      SqlSpecialBinaryOpInstruction {
    override fun toString(): String = "sop($kind, $lOperand, $rOperand) -> $outputValue"
  }

  /**
   * Nests another routine's graph; the enclosing graph only falls through past this instruction.
   */
  inner class SqlSubroutineDefinitionInstructionImpl(
    override val flowGraph: SqlFlowGraph
  ) : SqlSimpleFlowInstructionImpl(),
      SqlSubroutineDefinitionInstruction {
    override fun toString(): String = "sub"

    /**
     * Delegates to the nested graph, so it names the nested routine rather than this builder's
     * routine.
     */
    override val source: SqlRoutineDefinition? get() = flowGraph.source
  }

  inner class SqlUnsupportedInstructionImpl(
    override val source: SqlElement
  ) : SqlSimpleFlowInstructionImpl(), SqlUnsupportedInstruction {
    override fun toString(): String = "unsp"
  }

  /**
   * Emits nothing and falls through; it only anchors a position for an element.
   */
  inner class SqlMarkInstructionImpl(override val source: SqlElement) :
    SqlSimpleFlowInstructionImpl(), SqlMarkInstruction {
    override fun toString() = "mark"
  }

  /**
   * The source is nullable here, although genMerge always passes a non-null element.
   */
  inner class SqlMergeInstructionImpl(
    override val source: SqlElement?,
    override val inputValues: List<SqlPseudoValue>,
    override val outputValue: SqlPseudoValue?
  ) : SqlSimpleFlowInstructionImpl(), SqlMergeInstruction {
    override fun toString(): String = "merge(${inputValues.joinToString()}) -> $outputValue"
  }
}
