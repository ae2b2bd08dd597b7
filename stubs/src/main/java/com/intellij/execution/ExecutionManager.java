// Stand-in for the host: the execution manager; its topic announces processes started from run configurations.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public abstract class ExecutionManager {
  public static final Topic<ExecutionListener> EXECUTION_TOPIC = Topic.create("configuration executed", ExecutionListener.class);
}
