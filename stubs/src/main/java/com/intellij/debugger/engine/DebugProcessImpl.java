// Stand-in for the host: the debug session implementation.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.evaluation.EvaluationContext;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class DebugProcessImpl implements DebugProcess {
  private final DebuggerManagerThreadImpl myManagerThread = new DebuggerManagerThreadImpl();
  private final DebuggerContextImpl myDebuggerContext = new DebuggerContextImpl();

  public @NotNull DebuggerManagerThreadImpl getManagerThread() {
    return myManagerThread;
  }

  public @NotNull DebuggerContextImpl getDebuggerContext() {
    return myDebuggerContext;
  }

  /** Invokes a static method in the debuggee (no debuggee here: nothing is invoked). */
  public @Nullable Value invokeMethod(@NotNull EvaluationContext evaluationContext, @NotNull ClassType classType, @NotNull Method method,
                                      @NotNull List<? extends Value> args, boolean internalEvaluate) throws EvaluateException {
    // Returns null and invokes nothing, unlike IntelliJ, which runs the method in the debuggee and
    // returns its result.
    return null;
  }
}
