/*
 * Builds small routine trees from hand-made SQL PSI nodes, turns each into a flow graph with
 * buildFlowGraph, and checks which statements no path reaches. Each node records its parent
 * through under and sends accept to the matching SqlVisitor method, so the graph builder walks
 * these nodes through the same visitor calls it uses for parsed SQL. unreachableMarks keeps only
 * the mark instructions among the unreachable ones and maps each back to the element it marks.
 */
package com.intellij.sql.dataFlow;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.sql.dataFlow.instructions.SqlFlowGraph;
import com.intellij.sql.dataFlow.instructions.SqlInstruction;
import com.intellij.sql.dataFlow.instructions.SqlMarkInstruction;
import com.intellij.sql.psi.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Routine PSI (made here) → flow graph → the statements no path reaches. */
class SqlDataFlowVisitorTest {
  /**
   * Base for every node kind; under sets the parent and returns this as whatever subtype the
   * caller assigns it to, and because the cast is unchecked, a wrong type fails only at that
   * assignment.
   */
  private abstract static class Node implements SqlElement {
    PsiElement parent;

    @Override
    public @Nullable PsiElement getParent() { return parent; }

    @SuppressWarnings("unchecked")
    <T extends Node> T under(PsiElement p) { parent = p; return (T)this; }
  }

  private static class Statement extends Node implements SqlStatement {
    /**
     * accept casts the visitor to SqlVisitor, so only SQL visitors may be passed to these nodes.
     */
    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlStatement(this); }
  }

  private static class Expression extends Node implements SqlExpression {
    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlExpression(this); }
  }

  private static class NullStatement extends Node implements SqlNullStatement {
    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlNullStatement(this); }
  }

  private static class Return extends Node implements SqlReturnStatement {
    @Override
    public @Nullable SqlExpression getExpression() { return null; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlReturnStatement(this); }
  }

  /**
   * Implements the break interface but dispatches to visitSqlExitStatement; having no label and no
   * WHEN clause, it leaves the loop that holds it.
   */
  private static class Exit extends Node implements SqlBreakStatement {
    @Override
    public @Nullable SqlReferenceExpression getLabelReference() { return null; }

    @Override
    public @Nullable SqlWhenClause getWhenClause() { return null; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlExitStatement(this); }
  }

  /**
   * The label reference resolves to a LabelDefinition whose parent is the target statement; the
   * third test relies on that link.
   */
  private static class Goto extends Node implements SqlGotoStatement {
    SqlReferenceExpression label;

    @Override
    public @Nullable SqlReferenceExpression getLabelReference() { return label; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlGotoStatement(this); }
  }

  private static class LabelReference extends Node implements SqlReferenceExpression {
    PsiElement target;

    /**
     * Returns whatever target a test set, and null until then.
     */
    @Override
    public @Nullable PsiElement resolve() { return target; }
  }

  private static class LabelDefinition extends Node implements SqlDefinition {
  }

  private static class Block extends Node implements SqlBlockStatement {
    final List<PsiElement> elements = new ArrayList<>();

    @Override
    public @NotNull List<? extends PsiElement> getBlockElements() { return elements; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlBlockStatement(this); }
  }

  private static class Loop extends Node implements SqlLoopStatement {
    final List<SqlStatement> statements = new ArrayList<>();

    @Override
    public @NotNull Collection<SqlStatement> getStatements() { return statements; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlLoopStatement(this); }
  }

  /**
   * Implements both the THEN and the ELSE clause interfaces, so the same class can fill either
   * slot of an if.
   */
  private static class Branch extends Node implements SqlThenClause, SqlElseClause {
    SqlElement body;

    @Override
    public @Nullable SqlElement getBody() { return body; }
  }

  private static class If extends Node implements SqlIfStatement {
    SqlExpression condition;
    final List<SqlClause> branches = new ArrayList<>();

    @Override
    public @Nullable SqlExpression getCondition() { return condition; }

    @Override
    public @NotNull List<SqlClause> getBranches() { return branches; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlIfStatement(this); }
  }

  private static class Routine extends Node implements SqlRoutineDefinition {
    /**
     * The body block gets the routine as its parent, so statements placed in it sit under the
     * routine.
     */
    final Block body = new Block().under(this);

    @Override
    public @NotNull List<? extends SqlElement> getArguments() { return List.of(); }

    @Override
    public @Nullable SqlElement getBody() { return body; }

    @Override
    public void accept(@NotNull PsiElementVisitor v) { ((SqlVisitor)v).visitSqlRoutineDefinition(this); }
  }

  /**
   * Keeps the source of each unreachable mark instruction, in the order
   * findUnreachableInstructions yields them; any other unreachable instruction is dropped.
   */
  private static List<PsiElement> unreachableMarks(SqlFlowGraph graph) {
    List<PsiElement> result = new ArrayList<>();
    for (SqlInstruction instruction : FlowUtilKt.findUnreachableInstructions(graph)) {
      if (instruction instanceof SqlMarkInstruction) result.add(((SqlMarkInstruction)instruction).getSource());
    }
    return result;
  }

  @Test
  void statementAfterAnIfWhoseBranchesBothReturnIsUnreachable() {
    // Both branches end in RETURN, so control leaves the routine from either one and the statement
    // after the if has no incoming edge.
    Routine routine = new Routine();
    If ifStatement = new If().under(routine.body);
    ifStatement.condition = new Expression().under(ifStatement);
    Branch then = new Branch().under(ifStatement);
    then.body = new Return().under(then);
    Branch otherwise = new Branch().under(ifStatement);
    otherwise.body = new Return().under(otherwise);
    // The ELSE branch is recognised only in last position, THEN only in first.
    ifStatement.branches.add(then);
    ifStatement.branches.add(otherwise);
    NullStatement after = new NullStatement().under(routine.body);
    routine.body.elements.add(ifStatement);
    routine.body.elements.add(after);

    SqlFlowGraph graph = FlowGraphProviderKt.buildFlowGraph(routine);
    assertSame(routine, graph.getSource());
    // Only after is reported; the if and both returns stay reachable.
    assertEquals(List.of(after), unreachableMarks(graph));
  }

  @Test
  void exitLeavesTheLoopAndSkipsTheRestOfItsBody() {
    Routine routine = new Routine();
    Loop loop = new Loop().under(routine.body);
    // The exit comes first in the loop, so the statement behind it is skipped, while control
    // resumes at after, which stays reachable.
    Exit exit = new Exit().under(loop);
    Statement skipped = new Statement().under(loop);
    loop.statements.add(exit);
    loop.statements.add(skipped);
    Statement after = new Statement().under(routine.body);
    routine.body.elements.add(loop);
    routine.body.elements.add(after);

    assertEquals(List.of(skipped), unreachableMarks(FlowGraphProviderKt.buildFlowGraph(routine)));
  }

  @Test
  void gotoSkipsToTheStatementHoldingItsLabel() {
    Routine routine = new Routine();
    Goto jump = new Goto().under(routine.body);
    Statement skipped = new Statement().under(routine.body);
    Statement target = new Statement().under(routine.body);
    // The label is a child of target, so resolving the goto's label leads to the statement that
    // holds it, and the statement between the jump and target gets no edge.
    LabelDefinition label = new LabelDefinition().under(target);
    jump.label = new LabelReference().under(jump);
    ((LabelReference)jump.label).target = label;
    routine.body.elements.add(jump);
    routine.body.elements.add(skipped);
    routine.body.elements.add(target);

    assertEquals(List.of(skipped), unreachableMarks(FlowGraphProviderKt.buildFlowGraph(routine)));
  }
}
