// Stand-in for the host: the Debug executor.
package com.intellij.execution.executors;

public class DefaultDebugExecutor {
  public static final String EXECUTOR_ID = "Debug";
}
