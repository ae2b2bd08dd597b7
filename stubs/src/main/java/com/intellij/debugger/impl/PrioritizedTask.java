// Stand-in for the host: a debugger task with a priority.
package com.intellij.debugger.impl;

public interface PrioritizedTask {
  enum Priority {
    NORMAL
  }

  Priority getPriority();
}
