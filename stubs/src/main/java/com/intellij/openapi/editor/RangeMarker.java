// Stand-in for the host: a range of a document.
package com.intellij.openapi.editor;

public interface RangeMarker {
  int getStartOffset();

  int getEndOffset();

  boolean isValid();

  /** Whether text typed at the end joins the range; the stand-in's ranges keep their offsets. */
  default void setGreedyToRight(boolean greedy) {
  }

  /** Whether text typed at the start joins the range; the stand-in's ranges keep their offsets. */
  default void setGreedyToLeft(boolean greedy) {
  }
}
