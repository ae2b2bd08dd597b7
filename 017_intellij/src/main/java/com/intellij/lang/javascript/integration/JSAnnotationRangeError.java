package com.intellij.lang.javascript.integration;

/**
 * An annotation error that also knows where its range ends.
 */
public interface JSAnnotationRangeError extends JSAnnotationError {
  int getEndLine();

  int getEndColumn();
}
