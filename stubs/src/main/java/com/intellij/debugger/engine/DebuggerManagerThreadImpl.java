// Stand-in for the host: the thread that runs the Java debugger's commands (none run here).
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.events.DebuggerContextCommandImpl;
import org.jetbrains.annotations.NotNull;

public class DebuggerManagerThreadImpl {
  public void schedule(@NotNull DebuggerContextCommandImpl command) {
  }
}
