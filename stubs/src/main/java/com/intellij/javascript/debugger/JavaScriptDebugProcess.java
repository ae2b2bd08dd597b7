// Stand-in for the host: the JavaScript debugger's debug process over a VM connection (no real connection here).
package com.intellij.javascript.debugger;

import com.intellij.xdebugger.XDebugProcess;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.LineBreakpointManager;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.VmConnection;

public abstract class JavaScriptDebugProcess<C extends VmConnection<?>> extends XDebugProcess {
  private final LineBreakpointManager myLineBreakpointManager = new LineBreakpointManager();

  /** The machine the process debugs; none until connected. */
  public @Nullable Vm getMainVm() {
    return null;
  }

  public @NotNull LineBreakpointManager getLineBreakpointManager() {
    return myLineBreakpointManager;
  }

  /** Called before the breakpoints are set in a newly attached machine. */
  public void beforeInitBreakpoints(@NotNull Vm vm) {
  }

  public @NotNull JavaScriptDebuggerViewSupport createDebuggerViewSupport() {
    return new JavaScriptDebuggerViewSupport();
  }

  /** A member name as shown, when no debug-aware has processed it. */
  public @NotNull String normalizeMemberNameIfNotProcessedByDebugAware(@NotNull String name) {
    return name;
  }
}
