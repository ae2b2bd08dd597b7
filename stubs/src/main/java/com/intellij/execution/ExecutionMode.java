// Stand-in for the host: how a process is run (modal, in the background, on the same thread).
package com.intellij.execution;

public class ExecutionMode {
  private final boolean myCancelable;

  public ExecutionMode(boolean cancelable) {
    myCancelable = cancelable;
  }

  private final java.util.List<com.intellij.execution.process.ProcessListener> myListeners = new java.util.ArrayList<>();

  public void addProcessListener(@org.jetbrains.annotations.NotNull com.intellij.execution.process.ProcessListener listener) {
    myListeners.add(listener);
  }

  /** The listeners a process run in this mode tells of its start and end. */
  public @org.jetbrains.annotations.NotNull java.util.List<com.intellij.execution.process.ProcessListener> getProcessListeners() {
    return myListeners;
  }
}
