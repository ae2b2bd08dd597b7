// Stand-in for the host: told when a batch of external file changes starts and ends.
package com.intellij.ide.file;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BatchFileChangeListener {
  Topic<BatchFileChangeListener> TOPIC = new Topic<>("batch file changes", BatchFileChangeListener.class);

  default void batchChangeStarted(@NotNull Project project, @Nullable String activityName) {
  }

  default void batchChangeCompleted(@NotNull Project project) {
  }
}
