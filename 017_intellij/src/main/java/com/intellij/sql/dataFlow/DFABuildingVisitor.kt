/*
 * Builds a data-flow graph for SQL routines by walking their PSI and lowering statements and
 * expressions into flow-graph instructions through SqlFlowGraphBuilder. Each routine definition
 * pushes a new builder whose parent is the current one, visits its parameters and body, then pops
 * it. A nested routine's graph becomes a subroutine-definition instruction in the enclosing
 * builder, and the outermost routine's graph is stored in flowGraph. IF, CASE and the loop forms
 * become labels, conditional jumps and plain jumps. Expression results are bound to their PSI
 * elements, so callers read a child's value after visiting it.
 */
package com.intellij.sql.dataFlow

import com.intellij.sql.dataFlow.instructions.SqlFlowGraph
import com.intellij.sql.dataFlow.instructions.SqlLabel
import com.intellij.sql.dataFlow.instructions.SqlPseudoValue
import com.intellij.sql.dataFlow.instructions.SqlSpecialBinaryOpInstruction
import com.intellij.sql.psi.SqlBinaryExpression
import com.intellij.sql.psi.SqlBlockStatement
import com.intellij.sql.psi.SqlBreakStatement
import com.intellij.sql.psi.SqlCaseElement
import com.intellij.sql.psi.SqlCaseExpression
import com.intellij.sql.psi.SqlCaseStatement
import com.intellij.sql.psi.SqlCommonTokens
import com.intellij.sql.psi.SqlConditionalJumpStatement
import com.intellij.sql.psi.SqlContinueStatement
import com.intellij.sql.psi.SqlCreateProcedureStatement
import com.intellij.sql.psi.SqlDefinition
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlElseClause
import com.intellij.sql.psi.SqlElseIfClause
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlForLoopStatement
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlGotoStatement
import com.intellij.sql.psi.SqlIfStatement
import com.intellij.sql.psi.SqlLoopStatement
import com.intellij.sql.psi.SqlNullStatement
import com.intellij.sql.psi.SqlParameterDefinition
import com.intellij.sql.psi.SqlParenthesizedExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlRepeatLoopStatement
import com.intellij.sql.psi.SqlReturnStatement
import com.intellij.sql.psi.SqlRoutineDefinition
import com.intellij.sql.psi.SqlStatement
import com.intellij.sql.psi.SqlThenClause
import com.intellij.sql.psi.SqlVariableDefinition
import com.intellij.sql.psi.SqlVisitor
import com.intellij.sql.psi.SqlWhenThenClause
import com.intellij.sql.psi.SqlWhileLoopStatement
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlNamedParameterValueExpression

/**
 * Visiting must start at a routine definition: other visit methods dereference builder with !!,
 * and builder is null outside any routine.
 */
internal class DFABuildingVisitor : SqlVisitor() {
    /**
     * Innermost active builder; the chain of parentBuilder links acts as the builder stack.
     */
    private var builder: SqlFlowGraphBuilder? = null
    /**
     * Set only when the outermost routine finishes; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var flowGraph: SqlFlowGraph

    /**
     * Filled by processLoop before a loop body is generated, so CONTINUE and EXIT inside that body
     * can find their jump targets.
     */
    private val loopMap = HashMap<SqlStatement, LoopInfo>()
    /**
     * A GOTO may jump forward to a statement that has no mark yet, so its label is recorded here
     * and bound only when the builder is popped.
     */
    private val gotoMap = HashMap<SqlLabel, SqlElement>()

    private fun pushBuilder(routineDefinition: SqlRoutineDefinition) {
        builder = SqlFlowGraphBuilderImpl(routineDefinition, builder)
    }

    private fun popBuilder(): SqlFlowGraphBuilder? {
        val b = builder

        // bind pending GOTO labels to the marks of their target statements
        for ((key, value) in gotoMap) {
            // getElementMark returns null when the target was never marked, and that label then
            // stays unbound.
            val instruction = b!!.getElementMark(value)
            if (instruction != null) b.bindLabel(key, instruction)
        }
        gotoMap.clear()
        loopMap.clear()

        // Restores the enclosing routine's builder, or null after the outermost routine.
        builder = builder?.parentBuilder

        return b
    }

    private fun getBoundValue(element: SqlElement): SqlPseudoValue? {
        return builder!!.getElementValue(element)
    }

    /**
     * The visit generates instructions and binds the element's result, which is read back
     * immediately afterwards.
     */
    internal fun processAndGetValue(element: SqlElement): SqlPseudoValue? {
        element.accept(this)
        return getBoundValue(element)
    }

    /**
     * Reuses the source's pseudo value for the target instead of emitting a new instruction. With
     * no source it falls back to a generic expression, and a source without a value leaves the
     * target unbound.
     */
    private fun copyValue(from: SqlExpression?, to: SqlExpression) {
        if (from == null) {
            visitSqlExpression(to)
            return
        }
        processAndGetValue(from)?.let { builder!!.bindValueToElement(it, to) }
    }

    private class LoopInfo(val startLabel: SqlLabel, val endLabel: SqlLabel)

    /**
     * Conditions are lambdas so their instructions are emitted inside processBranching, after the
     * previous branch's FALSE label, so that an ELSIF condition is evaluated only on the
     * fall-through path.
     */
    private sealed class BranchInfo(val outcome: SqlElement?) {
        class ConditionBranch(val evalCondition: () -> SqlPseudoValue?, outcome: SqlElement?) : BranchInfo(outcome)
        class ElseBranch(outcome: SqlElement) : BranchInfo(outcome)
    }

    /**
     * Treats the first branch as THEN and the last as ELSE only when their types match. A missing
     * IF condition drops the THEN branch, and an ELSIF without a condition is skipped.
     */
    private fun getBranchInfos(statement: SqlIfStatement): List<BranchInfo> {
        val res = ArrayList<BranchInfo>()

        val branches = statement.branches

        val thenClause = branches.firstOrNull() as? SqlThenClause
        val thenOutcome = thenClause?.body

        val elseIfClauses = branches.filterIsInstance<SqlElseIfClause>()

        val elseClause = branches.lastOrNull() as? SqlElseClause
        val elseOutcome = elseClause?.body

        statement.condition?.let { condition ->
            res.add(BranchInfo.ConditionBranch({ processAndGetValue(condition) }, thenOutcome))
        }

        for (elseIfClause in elseIfClauses) {
            val condition = elseIfClause.condition ?: continue
            res.add(BranchInfo.ConditionBranch({ processAndGetValue(condition) }, elseIfClause.thenClause?.body))
        }

        elseOutcome?.let { res.add(BranchInfo.ElseBranch(elseOutcome)) }

        return res
    }

    /**
     * A CASE with a subject compares the subject with each WHEN value using an EQUALS special op.
     * A searched CASE uses each WHEN expression directly as the condition.
     */
    private fun getBranchInfos(statement: SqlCaseElement): List<BranchInfo> {
        val subjectExpression = statement.expression

        val evalCondition: (expression: SqlExpression) -> SqlPseudoValue? = if (subjectExpression != null) {
            { expression ->
                val lOperand = getBoundValue(subjectExpression)
                val rOperand = processAndGetValue(expression)
                builder!!.genSpecialBinaryOp(SqlSpecialBinaryOpInstruction.Kind.EQUALS, lOperand, rOperand).outputValue
            }
        } else {
            { expression ->
                processAndGetValue(expression)
            }
        }

        val res = ArrayList<BranchInfo>()

        for (branchClause in statement.branches) {
            val branchInfo = when (branchClause) {
                is SqlWhenThenClause -> {
                    val condition = branchClause.whenClause?.expression
                    if (condition != null) {
                        BranchInfo.ConditionBranch({ evalCondition(condition) }, branchClause.thenClause?.body)
                    } else null
                }
                is SqlElseClause -> {
                    val outcome = branchClause.body
                    if (outcome != null) BranchInfo.ElseBranch(outcome) else null
                }
                else -> null
            }
            // WHEN clauses without an expression and ELSE clauses without a body contribute no
            // branch.
            if (branchInfo != null) res.add(branchInfo)
        }
        return res
    }

    /**
     * Lays out branches in sequence. For IF a THEN x ELSIF b THEN y ELSE z the result is: eval a;
     * jump TRUE1 or FALSE1; TRUE1: x; jump END; FALSE1: eval b; jump TRUE2 or FALSE2; TRUE2: y;
     * jump END; FALSE2: z; END.
     */
    private fun processBranching(branchInfos: List<BranchInfo>) {
        val endLabel = builder!!.newLabel("END OF BRANCHING")
        for (info in branchInfos) {
            when (info) {
                is BranchInfo.ConditionBranch -> {
                    val condition = info.evalCondition()
                    val trueL = builder!!.newLabel("TRUE")
                    val falseL = builder!!.newLabel("FALSE")
                    builder!!.genConditionalJump(condition, trueL, falseL)
                    builder!!.bindLabelToNext(trueL)
                    info.outcome?.accept(this)
                    builder!!.genJump(endLabel)
                    builder!!.bindLabelToNext(falseL)
                }
                is BranchInfo.ElseBranch -> {
                    // The ELSE body has no jump because it falls straight through to the end
                    // label.
                    info.outcome?.accept(this)
                }
            }
        }
        builder!!.bindLabelToNext(endLabel)
    }

    private fun processLoop(loopStatement: SqlLoopStatement, generate: (LoopInfo) -> Unit) {
        // Bound to the next instruction before the body exists, so backward jumps and CONTINUE
        // target the loop's first instruction.
        val startLabel = builder!!.newLabelToNext("LOOP START")
        val endLabel = builder!!.newLabel("LOOP END")
        val loopInfo = LoopInfo(startLabel, endLabel)
        // Registered before generate runs, so jumps nested in the body can resolve this loop.
        loopMap[loopStatement] = loopInfo
        generate(loopInfo)
        builder!!.bindLabelToNext(endLabel)
    }

    private fun processLoopJump(statement: SqlConditionalJumpStatement, jumpTo: (LoopInfo) -> SqlLabel) {
        // A labeled jump uses the nearest loop enclosing the label definition, and only if that
        // loop carries the label; otherwise no jump is generated. An unlabeled jump uses the
        // nearest loop enclosing the statement.
        val targetLoopStatement =
            statement.labelReference
                ?.let { label ->
                    label.resolve()?.let { labelDefinition ->
                        SqlImplUtil.sqlParents(labelDefinition).filter(SqlLoopStatement::class.java).first()?.let { loop ->
                            if (labelDefinition in loop.labels) {
                                loop
                            } else return
                        }
                    } ?: return
                } ?: SqlImplUtil.sqlParents(statement).filter(SqlLoopStatement::class.java).first() ?: return

        // A loop without an entry in loopMap yields no jump at all.
        val loopInfo = loopMap[targetLoopStatement] ?: return

        val condition = statement.whenClause?.expression
        val jumpTarget = jumpTo(loopInfo)
        // With a WHEN condition, a false result continues at the skip label right after the jump.
        if (condition != null) {
            val skip = builder!!.newLabel()
            val conditionValue = processAndGetValue(condition)
            builder!!.genConditionalJump(conditionValue, jumpTarget, skip)
            builder!!.bindLabelToNext(skip)
        } else {
            builder!!.genJump(jumpTarget)
        }
    }

    override fun visitSqlVariableDefinition(o: SqlVariableDefinition) {
        builder!!.mark(o)
        val initializerValue = o.initializer?.let { processAndGetValue(it) }
        // Without an initializer the assigned value is null.
        builder!!.genAssignment(o, o, initializerValue)
    }

    override fun visitSqlParameterDefinition(o: SqlParameterDefinition) {
        builder!!.mark(o)
        // OUT parameters receive no incoming value, so their initializer is not evaluated.
        if (o.argumentDirection.isOut) return
        o.initializer?.let { processAndGetValue(it) }
    }

    override fun visitSqlCreateProcedureStatement(o: SqlCreateProcedureStatement) = visitSqlRoutineDefinition(o)

    override fun visitSqlRoutineDefinition(o: SqlRoutineDefinition) {
        // Marks the definition in the enclosing routine's builder before switching to the new one;
        // this is a no-op for the outermost routine.
        builder?.mark(o)
        pushBuilder(o)
        builder!!.enterSubroutine(o)
        // Only SqlParameterDefinition arguments are visited; other argument kinds produce nothing.
        for (parameter in o.arguments) {
            when (parameter) {
                is SqlParameterDefinition -> parameter.accept(this)
            }
        }
        o.body?.accept(this)
        builder!!.exitSubroutine(o)
        val subroutineFlowGraph = popBuilder()!!.graph
        // A non-null builder after popping means this routine is nested inside another.
        if (builder != null) {
            builder!!.genSubroutineDefinition(subroutineFlowGraph)
        } else this.flowGraph = subroutineFlowGraph
    }

    override fun visitSqlDefinition(o: SqlDefinition) {
        builder!!.mark(o)
    }

    override fun visitSqlNullStatement(o: SqlNullStatement) {
        builder!!.mark(o)
    }

    override fun visitSqlGotoStatement(o: SqlGotoStatement) {
        builder!!.mark(o)
        // An unresolved label or a label whose parent is not a statement emits no jump.
        val definition = o.labelReference?.resolve() ?: return
        val labelHolderStatement = SqlImplUtil.sqlParent(definition) as? SqlStatement ?: return
        val label = builder!!.newLabel("GOTO")
        gotoMap[label] = labelHolderStatement
        builder!!.genJump(label)
    }

    override fun visitSqlIfStatement(o: SqlIfStatement) {
        builder!!.mark(o)
        processBranching(getBranchInfos(o))
    }

    override fun visitSqlCaseStatement(o: SqlCaseStatement) {
        builder!!.mark(o)
        // The subject is evaluated once, before any branch, so the EQUALS comparisons in
        // getBranchInfos can read its bound value.
        o.expression?.accept(this)
        processBranching(getBranchInfos(o))
    }

    override fun visitSqlLoopStatement(o: SqlLoopStatement) {
        builder!!.mark(o)
        processLoop(o) { loopInfo ->
            o.statements.forEach { it.accept(this) }
            // The jump back is unconditional, so the loop is left only by EXIT, RETURN or GOTO.
            builder!!.genJump(loopInfo.startLabel)
        }
    }

    override fun visitSqlWhileLoopStatement(o: SqlWhileLoopStatement) {
        builder!!.mark(o)
        processLoop(o) { loopInfo ->
            val condition = o.condition?.let { processAndGetValue(it) }
            val body = builder!!.newLabel("LOOP BODY START")
            builder!!.genConditionalJump(condition, body, loopInfo.endLabel)
            builder!!.bindLabelToNext(body)
            o.statements.forEach { it.accept(this) }
            builder!!.genJump(loopInfo.startLabel)
        }
    }

    override fun visitSqlRepeatLoopStatement(o: SqlRepeatLoopStatement) {
        builder!!.mark(o)
        processLoop(o) { loopInfo ->
            o.statements.forEach { it.accept(this) }
            val condition = o.condition?.let { processAndGetValue(it) }
            // The body runs before the check: a true condition leaves the loop and a false one
            // jumps back to the start.
            builder!!.genConditionalJump(condition, loopInfo.endLabel, loopInfo.startLabel)
        }
    }

    override fun visitSqlForLoopStatement(o: SqlForLoopStatement) {
        builder!!.mark(o)
        // Calls the base visitor's handling, bypassing this class's visitSqlStatement override; no
        // processLoop call is made, so this loop gets no loopMap entry.
        super.visitSqlStatement(o)
    }

    override fun visitSqlContinueStatement(o: SqlContinueStatement) {
        builder!!.mark(o)
        processLoopJump(o) { it.startLabel }
    }

    override fun visitSqlExitStatement(o: SqlBreakStatement) {
        builder!!.mark(o)
        processLoopJump(o) { it.endLabel }
    }

    override fun visitSqlReturnStatement(o: SqlReturnStatement) {
        builder!!.mark(o)
        builder!!.genReturn(o, o.expression?.let { processAndGetValue(it) })
    }

    override fun visitSqlBlockStatement(o: SqlBlockStatement) {
        builder!!.mark(o)
        // Block elements that are not SqlElement are skipped.
        for (element in o.blockElements) {
            (element as? SqlElement)?.accept(this)
        }
    }

    /**
     * Fallback for statements without a dedicated handler.
     */
    override fun visitSqlStatement(o: SqlStatement) {
        builder!!.mark(o)
        builder!!.genUnsupported(o)
    }

    override fun visitSqlParenthesizedExpression(o: SqlParenthesizedExpression) {
        // Takes the value of the first inner expression; an empty list leads to the generic
        // expression handling.
        copyValue(o.expressionList.firstOrNull(), o)
    }

    override fun visitSqlReferenceExpression(o: SqlReferenceExpression) {
        // Only references that resolve to variable definitions become tracked reads.
        when (val definition = o.resolve()) {
            is SqlVariableDefinition -> builder!!.genVariableRead(o, definition)
            else -> visitSqlExpression(o)
        }
    }

    override fun visitSqlBinaryExpression(o: SqlBinaryExpression) {
        if (o is SqlNamedParameterValueExpression) {
            copyValue(o.rOperand, o)
        } else if (o.opSign == SqlCommonTokens.SQL_OP_ASSIGN) {
            // Assignment is modeled only when the left side is a reference to a variable
            // definition.
            val lOperand = (o.lOperand as? SqlReferenceExpression)?.resolve() as? SqlVariableDefinition
            if (lOperand == null) {
                visitSqlExpression(o)
                return
            }
            val rOperand = o.rOperand?.let { processAndGetValue(it) }
            builder!!.genAssignment(o, lOperand, rOperand)
        } else {
            visitSqlExpression(o)
        }
    }

    override fun visitSqlFunctionCallExpression(o: SqlFunctionCallExpression) {
        // Arguments are evaluated left to right before the call, and an argument without a bound
        // value is passed as null.
        val arguments = o.parameterList?.expressionList?.map { parameter ->
            parameter.accept(this)
            builder!!.getElementValue(parameter)
        } ?: emptyList()

        builder!!.genCall(o, arguments)
    }

    override fun visitSqlCaseExpression(o: SqlCaseExpression) {
        o.expression?.accept(this)
        val branchInfos = getBranchInfos(o)
        processBranching(branchInfos)
        // Merges the values bound to branch outcomes; outcomes without a bound value are left out.
        val valuesToMerge = branchInfos
                .mapNotNull { it.outcome?.let { e -> getBoundValue(e) } }
        builder!!.genMerge(o, valuesToMerge)
    }

    override fun visitSqlExpression(o: SqlExpression) {
        // Default for expressions with no specific handling.
        builder!!.genExpression(o)
    }
}
