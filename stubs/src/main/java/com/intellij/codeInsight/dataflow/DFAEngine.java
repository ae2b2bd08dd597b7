// Stand-in for the host: a forward data-flow analysis over a control-flow graph, run by a worklist until no state changes.
package com.intellij.codeInsight.dataflow;

import com.intellij.codeInsight.controlflow.Instruction;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class DFAEngine<E> {
  private static final int STEPS_PER_INSTRUCTION = 1000;
  private final Instruction[] myFlow;
  private final DfaInstance<E> myDfa;
  private final Semilattice<E> mySemilattice;

  public DFAEngine(@NotNull Instruction[] flow, @NotNull DfaInstance<E> dfa, @NotNull Semilattice<E> semilattice) {
    myFlow = flow;
    myDfa = dfa;
    mySemilattice = semilattice;
  }

  /** The state after each instruction, indexed by the instruction's number. */
  public @NotNull List<E> performDFA() throws DFALimitExceededException {
    List<E> states = new ArrayList<>();
    for (int i = 0; i < myFlow.length; i++) states.add(myDfa.initial());
    boolean[] visited = new boolean[myFlow.length];
    Deque<Instruction> worklist = new ArrayDeque<>(Arrays.asList(myFlow));
    long limit = (long)STEPS_PER_INSTRUCTION * Math.max(1, myFlow.length);
    for (long steps = 0; !worklist.isEmpty(); steps++) {
      if (steps > limit) throw new DFALimitExceededException("Data-flow analysis took more than " + limit + " steps");
      Instruction instruction = worklist.poll();
      ArrayList<E> ins = new ArrayList<>();
      for (Instruction pred : instruction.allPred()) {
        if (visited[pred.num()]) ins.add(states.get(pred.num()));
      }
      E out = myDfa.fun(mySemilattice.join(ins), instruction);
      if (!visited[instruction.num()] || !mySemilattice.eq(out, states.get(instruction.num()))) {
        visited[instruction.num()] = true;
        states.set(instruction.num(), out);
        for (Instruction succ : instruction.allSucc()) {
          if (!worklist.contains(succ)) worklist.add(succ);
        }
      }
    }
    return states;
  }
}
