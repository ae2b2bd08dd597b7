// Stand-in for the host: progress of a long task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  default com.intellij.openapi.application.ModalityState getModalityState() {
    return com.intellij.openapi.application.ModalityState.NON_MODAL;
  }

  default boolean isCanceled() {
    return false;
  }

  default void setText(String text) {
  }

  default String getText() {
    return null;
  }

  default void setText2(String text) {
  }

  default void checkCanceled() {
    if (isCanceled()) {
      throw new ProcessCanceledException();
    }
  }

  /**
   * Does nothing by default, so isCanceled stays false unless both are overridden.
   */
  default void cancel() {
  }

  default void setIndeterminate(boolean indeterminate) {
  }

  default boolean isIndeterminate() {
    return false;
  }

  default void setFraction(double fraction) {
  }
}
