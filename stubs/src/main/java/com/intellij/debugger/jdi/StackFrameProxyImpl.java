// Stand-in for the host: a proxy of a stack frame of the debuggee.
package com.intellij.debugger.jdi;

import com.sun.jdi.Value;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class StackFrameProxyImpl {
  public abstract @NotNull ThreadReferenceProxyImpl threadProxy();

  /** The value of the visible variable of that name, or null. */
  public abstract @Nullable Value visibleValueByName(@NotNull String name);

  public abstract @NotNull List<LocalVariableProxyImpl> visibleVariables();

  public abstract @Nullable Value getValue(@NotNull LocalVariableProxyImpl variable);
}
