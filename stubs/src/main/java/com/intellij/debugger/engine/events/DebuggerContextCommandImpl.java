// Stand-in for the host: a command run on the debugger thread in a debugger context.
package com.intellij.debugger.engine.events;

import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.impl.PrioritizedTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DebuggerContextCommandImpl {
  private final DebuggerContextImpl myDebuggerContext;

  protected DebuggerContextCommandImpl(@Nullable DebuggerContextImpl debuggerContext) {
    myDebuggerContext = debuggerContext;
  }

  public @Nullable DebuggerContextImpl getDebuggerContext() {
    return myDebuggerContext;
  }

  public PrioritizedTask.Priority getPriority() {
    return PrioritizedTask.Priority.NORMAL;
  }

  public abstract void threadAction(@NotNull SuspendContextImpl suspendContext);

  /** Called instead of threadAction when the command is cancelled. */
  protected void commandCancelled() {
  }
}
