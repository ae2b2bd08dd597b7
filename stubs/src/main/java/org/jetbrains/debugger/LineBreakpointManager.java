// Stand-in for the host: the line breakpoints a debug process keeps in the virtual machine.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;

public class LineBreakpointManager {
  /** Asks the machine to stop on the first line of every script whose URL matches the pattern (no machine here). */
  public void setAnyFirstLineBreakpoint(@NotNull Vm vm, @NotNull String urlRegExp) {
  }
}
