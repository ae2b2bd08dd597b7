// Stand-in for the host: a built control-flow graph.
package com.intellij.codeInsight.controlflow;

import org.jetbrains.annotations.NotNull;

public interface ControlFlow {
  @NotNull Instruction[] getInstructions();
}
