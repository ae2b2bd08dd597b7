// Stand-in for the host: hears about run configurations being added or changed.
package com.intellij.execution;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface RunManagerListener {
  Topic<RunManagerListener> TOPIC = Topic.create("RunManager", RunManagerListener.class);

  default void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
  }
}
