// Stand-in for the host: a named group of values in the debugger's Variables view.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public abstract class XValueGroup {
  private final String myName;

  protected XValueGroup(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }
}
