// Stand-in for the host: progress of a long task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  default boolean isCanceled() {
    return false;
  }

  default void setText(String text) {
  }
}
