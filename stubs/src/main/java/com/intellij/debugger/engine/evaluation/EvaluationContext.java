// Stand-in for the host: where an expression is evaluated in the Java debugger.
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.SuspendContextImpl;
import org.jetbrains.annotations.NotNull;

public interface EvaluationContext {
  @NotNull SuspendContextImpl getSuspendContext();

  @NotNull DebugProcess getDebugProcess();
}
