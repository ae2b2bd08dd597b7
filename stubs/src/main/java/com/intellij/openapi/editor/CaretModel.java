// Stand-in for the host: the caret of an editor.
package com.intellij.openapi.editor;

public interface CaretModel {
  default int getOffset() {
    return 0;
  }

  default void moveToOffset(int offset) {
  }

  /** No layout here: the start of the text. */
  default @org.jetbrains.annotations.NotNull LogicalPosition getLogicalPosition() {
    return new LogicalPosition(0, 0);
  }

  default void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean blockSelection, boolean scrollToCaret) {
  }
}
