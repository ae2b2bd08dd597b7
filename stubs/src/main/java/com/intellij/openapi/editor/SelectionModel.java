// Stand-in for the host: the selection of an editor (none by default).
package com.intellij.openapi.editor;

public interface SelectionModel {
  default boolean hasSelection() {
    return false;
  }

  default String getSelectedText() {
    return null;
  }

  default int getSelectionStart() {
    return 0;
  }

  default int getSelectionEnd() {
    return 0;
  }

  default void removeSelection() {
  }

  /** The stand-in's selection stays empty. */
  default void setSelection(int startOffset, int endOffset) {
  }

  /** No caret line to select here. */
  default void selectLineAtCaret() {
  }
}
