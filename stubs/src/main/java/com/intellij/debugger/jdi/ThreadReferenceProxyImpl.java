// Stand-in for the host: a proxy of a thread of the debuggee.
package com.intellij.debugger.jdi;

import com.sun.jdi.ThreadReference;
import org.jetbrains.annotations.NotNull;

public abstract class ThreadReferenceProxyImpl {
  public abstract @NotNull ThreadReference getThreadReference();
}
