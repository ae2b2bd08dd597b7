// Stand-in for the host: a task done in steps by a progress task.
package com.intellij.util;

public interface SequentialTask {
  default void prepare() {
  }

  boolean isDone();

  /** Does one step; true when the task is done. */
  boolean iteration();

  default void stop() {
  }
}
