// Stand-in for the host: the state of a suspended Java VM.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SuspendContextImpl {
  public abstract @Nullable ThreadReferenceProxyImpl getThread();

  public abstract @NotNull DebugProcessImpl getDebugProcess();
}
