// Stand-in for the host: an evaluation context on a suspended frame.
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.sun.jdi.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EvaluationContextImpl implements EvaluationContext {
  private final SuspendContextImpl mySuspendContext;

  /**
   * This stub drops frameProxy and thisObject, which IntelliJ's implementation keeps for
   * evaluation.
   */
  public EvaluationContextImpl(@NotNull SuspendContextImpl suspendContext, @Nullable StackFrameProxyImpl frameProxy, @Nullable Value thisObject) {
    mySuspendContext = suspendContext;
  }

  @Override
  public @NotNull SuspendContextImpl getSuspendContext() {
    return mySuspendContext;
  }

  @Override
  public @NotNull DebugProcess getDebugProcess() {
    return mySuspendContext.getDebugProcess();
  }
}
