// Stand-in for the host: a proxy of a local variable of a stack frame.
package com.intellij.debugger.jdi;

import org.jetbrains.annotations.NotNull;

public abstract class LocalVariableProxyImpl {
  public abstract @NotNull String name();
}
