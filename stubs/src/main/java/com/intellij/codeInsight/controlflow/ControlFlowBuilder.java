// Stand-in for the host: builds a control-flow graph while a visitor walks the elements of a scope.
package com.intellij.codeInsight.controlflow;

import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.codeInsight.controlflow.impl.TransparentInstructionImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ControlFlowBuilder {
  /** The nodes in the order they were added. */
  public final List<Instruction> instructions = new ArrayList<>();
  /** Edges waiting for their target: the instruction leads to the first node added outside the scope (a null scope: to the exit). */
  public final List<Pair<PsiElement, Instruction>> pending = new ArrayList<>();
  /** The node the next one follows; null after a jump. */
  public Instruction prevInstruction;
  public int instructionCount;

  @FunctionalInterface
  public interface PendingProcessor {
    void process(@Nullable PsiElement pendingScope, @NotNull Instruction instruction);
  }

  /** Adds the entry node, then walks the children of the element with the visitor. */
  public void visitFor(@NotNull PsiElementVisitor visitor, @NotNull PsiElement element) {
    addEntryPointNode(element);
    element.acceptChildren(visitor);
  }

  protected void addEntryPointNode(PsiElement startElement) {
    startNode(startElement);
  }

  /** The flow as built so far. */
  @NotNull
  public ControlFlow getControlFlow() {
    Instruction[] result = instructions.toArray(new Instruction[0]);
    return () -> result;
  }

  /** Adds the exit node, leads every pending edge to it, and returns the flow. */
  @NotNull
  public ControlFlow completeControlFlow() {
    Instruction exit = startNode(null);
    for (Pair<PsiElement, Instruction> pair : pending) {
      addEdge(pair.second, exit);
    }
    pending.clear();
    return getControlFlow();
  }

  @NotNull
  public Instruction startNode(@Nullable PsiElement element) {
    Instruction instruction = new InstructionImpl(this, element);
    addNodeAndCheckPending(instruction);
    return instruction;
  }

  @NotNull
  public TransparentInstruction startTransparentNode(@Nullable PsiElement element, @NotNull String markerName) {
    TransparentInstruction instruction = new TransparentInstructionImpl(this, element, markerName);
    addNodeAndCheckPending(instruction);
    return instruction;
  }

  /** Appends the node after the previous one and makes it the previous one. */
  public void addNode(@NotNull Instruction instruction) {
    instructions.add(instruction);
    if (prevInstruction != null) {
      addEdge(prevInstruction, instruction);
    }
    prevInstruction = instruction;
  }

  public void addNodeAndCheckPending(@NotNull Instruction instruction) {
    addNode(instruction);
    checkPending(instruction);
  }

  /** Leads the pending edges whose scope does not hold the instruction's element to the instruction. */
  public void checkPending(@NotNull Instruction instruction) {
    PsiElement element = instruction.getElement();
    List<Pair<PsiElement, Instruction>> kept = new ArrayList<>();
    for (Pair<PsiElement, Instruction> pair : pending) {
      PsiElement scope = pair.first;
      if (scope == null || element != null && PsiTreeUtil.isAncestor(scope, element, false)) {
        kept.add(pair);
      }
      else {
        addEdge(pair.second, instruction);
      }
    }
    pending.clear();
    pending.addAll(kept);
  }

  public void addEdge(@Nullable Instruction from, @Nullable Instruction to) {
    if (from == null || to == null) return;
    if (!from.allSucc().contains(to)) from.allSucc().add(to);
    if (!to.allPred().contains(from)) to.allPred().add(from);
  }

  public void addPendingEdge(@Nullable PsiElement scope, @Nullable Instruction instruction) {
    if (instruction == null) return;
    pending.add(Pair.create(scope, instruction));
  }

  /** Moves the pending edges of one scope to another. */
  public void updatePendingElementScope(@NotNull PsiElement element, @Nullable PsiElement newParentScope) {
    for (int i = 0; i < pending.size(); i++) {
      Pair<PsiElement, Instruction> pair = pending.get(i);
      if (pair.first == element) {
        pending.set(i, Pair.create(newParentScope, pair.second));
      }
    }
  }

  /** Hands every pending edge to the processor, which may queue it again. */
  public void processPending(@NotNull PendingProcessor processor) {
    List<Pair<PsiElement, Instruction>> current = new ArrayList<>(pending);
    pending.clear();
    for (Pair<PsiElement, Instruction> pair : current) {
      processor.process(pair.first, pair.second);
    }
  }

  /** The next node follows no previous one. */
  public void flowAbrupted() {
    prevInstruction = null;
  }
}
