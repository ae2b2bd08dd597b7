/*
 * Drives SqlFlowGraphBuilderImpl by hand: enter the subroutine, emit jumps, marks, returns and
 * labels, exit, then read the graph. The tests check which instructions are unreachable, how
 * labels bind to the next instruction, and that each special point may be set only once. Reading
 * the graph freezes the builder, so every generating call has to come before getGraph.
 */
package com.intellij.sql.dataFlow;

import com.intellij.sql.dataFlow.instructions.SqlFlowGraph;
import com.intellij.sql.dataFlow.instructions.SqlInstruction;
import com.intellij.sql.dataFlow.instructions.SqlLabel;
import com.intellij.sql.dataFlow.instructions.SqlMarkInstruction;
import com.intellij.sql.dataFlow.instructions.SqlPseudoValue;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlReturnStatement;
import com.intellij.sql.psi.SqlRoutineDefinition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SqlFlowGraphTest {
  private final SqlRoutineDefinition routine = new SqlRoutineDefinition() {
    @Override
    public @NotNull List<? extends SqlElement> getArguments() { return List.of(); }

    @Override
    public @Nullable SqlElement getBody() { return null; }
  };
  private final SqlElement statement = new SqlElement() {};
  private final SqlReturnStatement returnStatement = new SqlReturnStatement() {
    @Override
    public @Nullable SqlExpression getExpression() { return null; }
  };

  @Test
  void codeAfterJumpOrReturnIsUnreachable() {
    SqlFlowGraphBuilderImpl builder = new SqlFlowGraphBuilderImpl(routine, null);
    builder.enterSubroutine(routine);
    SqlLabel after = builder.newLabel("after");
    // The text passed in does not show in getName; the first label made here is named L3.
    assertEquals("L3", after.getName());
    // An unconditional jump that no label precedes leaves the next instruction with no way in.
    builder.genJump(after);
    SqlInstruction skipped = builder.genUnsupported(statement);
    // Binding after to the next instruction makes the mark its target, as the second assertion
    // below confirms.
    builder.bindLabelToNext(after);
    SqlMarkInstruction mark = builder.mark(statement);
    // The return leaves the subroutine, so the unsupported instruction that follows it is dead.
    builder.genReturn(returnStatement, null);
    SqlInstruction dead = builder.genUnsupported(statement);
    builder.exitSubroutine(routine);
    SqlFlowGraph graph = builder.getGraph();

    assertSame(mark, builder.getElementMark(statement));
    assertSame(mark, after.getInstruction());
    // Nothing jumps to the error point, so it is never reached either.
    assertEquals(List.of(skipped, dead, graph.getErrorPoint()), new ArrayList<>(FlowUtilKt.findUnreachableInstructions(graph)));
    assertEquals(List.of(graph.getSinkPoint()), new ArrayList<>(graph.getExitPoint().getSuccessors()));
    // Reading the graph froze the builder.
    assertThrows(AssertionError.class, () -> builder.mark(statement));
  }

  @Test
  void bothBranchesOfAConditionalJumpAreReached() {
    SqlExpression condition = new SqlExpression() {};
    SqlFlowGraphBuilderImpl builder = new SqlFlowGraphBuilderImpl(routine, null);
    builder.enterSubroutine(routine);
    builder.genExpression(condition);
    SqlPseudoValue value = builder.getElementValue(condition);
    // The condition's value is the first pseudo value, named <v1>.
    assertEquals("<v1>", value.getName());
    SqlLabel whenTrue = builder.newLabel(null);
    SqlLabel whenFalse = builder.newLabel(null);
    // The conditional jump has an edge to each label, so both returns are reachable and only the
    // error point remains unreachable.
    builder.genConditionalJump(value, whenTrue, whenFalse);
    builder.bindLabelToNext(whenTrue);
    builder.genReturn(returnStatement, null);
    builder.bindLabelToNext(whenFalse);
    builder.genReturn(returnStatement, null);
    builder.exitSubroutine(routine);
    SqlFlowGraph graph = builder.getGraph();

    assertEquals(List.of(graph.getErrorPoint()), new ArrayList<>(FlowUtilKt.findUnreachableInstructions(graph)));
  }

  @Test
  void specialPointsAreSetOnceAndReadOnlyWhenSet() {
    SqlFlowGraphBuilderImpl builder = new SqlFlowGraphBuilderImpl(routine, null);
    // Before enterSubroutine there is no entry point, and asking for one trips an assertion rather
    // than returning null.
    assertThrows(AssertionError.class, builder::getEntryPoint);
    builder.enterSubroutine(routine);
    builder.exitSubroutine(routine);
    // A second exit for the same routine trips the same assertion, because the exit point is
    // already set.
    assertThrows(AssertionError.class, () -> builder.exitSubroutine(routine));
  }
}
