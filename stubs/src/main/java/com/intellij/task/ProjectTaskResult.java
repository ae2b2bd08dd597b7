// Stand-in for the host: the outcome of build tasks.
package com.intellij.task;

public interface ProjectTaskResult {
  boolean isAborted();

  int getErrors();
}
