// Stand-in for the host: the usual ways of running a process.
package com.intellij.execution;

public final class ExecutionModes {
  private ExecutionModes() {
  }

  /** Runs the process on the calling thread and waits for it. */
  public static class SameThreadMode extends ExecutionMode {
    public SameThreadMode(boolean cancelable) {
      super(cancelable);
    }
  }
}
