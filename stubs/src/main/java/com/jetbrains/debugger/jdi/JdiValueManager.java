// Stand-in for the host: the script debugger's value manager over a Java debug process.
package com.jetbrains.debugger.jdi;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.DebuggerManagerThreadImpl;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;
import com.sun.jdi.ObjectReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.ValueManager;
import org.jetbrains.debugger.values.Value;

public class JdiValueManager extends ValueManager {
  private final DebugProcessImpl myDebugProcess;
  private final UserDataHolderBase myProcessLevelCache = new UserDataHolderBase();

  public JdiValueManager(@NotNull DebugProcessImpl debugProcess) {
    myDebugProcess = debugProcess;
  }

  public @NotNull DebugProcessImpl getDebugProcess() {
    return myDebugProcess;
  }

  public @NotNull DebuggerManagerThreadImpl getManagerThread() {
    return myDebugProcess.getManagerThread();
  }

  /** Data kept for the whole debug process. */
  public @NotNull UserDataHolder getProcessLevelCache() {
    return myProcessLevelCache;
  }

  /** A script value for a plain Java value (none here). */
  public @Nullable Value createValue(@Nullable com.sun.jdi.Value value) {
    return null;
  }

  /** The value cached for the reference (nothing is cached here). */
  public @Nullable Value getCachedValue(@NotNull ObjectReference reference) {
    return null;
  }

  /** The value cached for the reference, caching the given one if there is none (always the given one here). */
  public @NotNull Value getOrCacheValue(@NotNull ObjectReference reference, @NotNull Value value) {
    return value;
  }
}
