/*
 * Callers fetch the per-project service and ask it for a scope's flow. The scope's dialect builds
 * the raw flow, which is wrapped and cached on the scope element until the PSI modification count
 * changes. The wrapper walks the flow once, breadth-first from its first instruction, so later
 * reachability checks are set lookups.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/** Hands out the control flow of a scope, built by its dialect and kept until the PSI changes. */
public class JSControlFlowService {
  @NotNull
  public static JSControlFlowService getService(@NotNull Project project) {
    return ServiceManager.getService(project, JSControlFlowService.class);
  }

  public static boolean isControlFlowScope(@Nullable PsiElement element) {
    return element instanceof JSControlFlowScope;
  }

  /** The flow of the scope; null when the element is no control-flow scope. */
  @Nullable
  public JSControlFlow getControlFlow(@NotNull JSElement scope) {
    if (!(scope instanceof JSControlFlowScope)) return null;
    // The cached value is keyed on the scope and depends on the global PSI modification count, so
    // any PSI change makes the next call rebuild the flow.
    return CachedValuesManager.getCachedValue(scope, () -> CachedValueProvider.Result.create(
      new JSControlFlow(JSDialectSpecificHandlersFactory.forElement(scope).getControlFlow((JSControlFlowScope)scope)),
      PsiModificationTracker.MODIFICATION_COUNT));
  }

  /** A built flow; it knows which of its instructions the entry cannot reach. */
  public static class JSControlFlow implements ControlFlow {
    @NotNull private final Instruction[] myInstructions;
    @NotNull private final Set<Instruction> myReachable = new HashSet<>();

    public JSControlFlow(@NotNull ControlFlow flow) {
      myInstructions = flow.getInstructions();
      Deque<Instruction> queue = new ArrayDeque<>();
      // The first instruction is taken as the entry; an empty flow queues nothing and leaves the
      // reachable set empty.
      if (myInstructions.length > 0) queue.add(myInstructions[0]);
      while (!queue.isEmpty()) {
        Instruction instruction = queue.poll();
        // add is false for an instruction already seen, so a back edge of a loop ends the walk
        // there and each instruction expands its successors at most once.
        if (myReachable.add(instruction)) queue.addAll(instruction.allSucc());
      }
    }

    @Override
    public @NotNull Instruction[] getInstructions() {
      return myInstructions;
    }

    public boolean isCFUnreachable(@NotNull Instruction instruction) {
      // An instruction that is not part of this flow is also reported as unreachable.
      return !myReachable.contains(instruction);
    }
  }
}
