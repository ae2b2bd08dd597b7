// Stand-in for the host: the transfer function of a data-flow analysis and its state at the entry.
package com.intellij.codeInsight.dataflow;

import com.intellij.codeInsight.controlflow.Instruction;
import org.jetbrains.annotations.NotNull;

public interface DfaInstance<E> {
  E fun(E e, Instruction instruction);

  @NotNull E initial();
}
