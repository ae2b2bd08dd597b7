// Stand-in for the host: a text editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface Editor extends UserDataHolder {
  @NotNull Document getDocument();

  /** No selection here. */
  default @NotNull SelectionModel getSelectionModel() {
    return new SelectionModel() { };
  }

  default @NotNull FoldingModel getFoldingModel() {
    return new FoldingModel() { };
  }

  default @NotNull EditorSettings getSettings() {
    return new EditorSettings() { };
  }

  default @NotNull CaretModel getCaretModel() {
    return new CaretModel() { };
  }

  /** The component that shows the text; none here. */
  default @NotNull javax.swing.JComponent getContentComponent() {
    return new javax.swing.JPanel();
  }

  /** The highlighter that colors the text; it keeps no tokens here. */
  default @NotNull com.intellij.openapi.editor.highlighter.EditorHighlighter getHighlighter() {
    return new com.intellij.openapi.editor.highlighter.EditorHighlighter() { };
  }

  /** The editor's component; none here. */
  default @NotNull javax.swing.JComponent getComponent() {
    return new javax.swing.JPanel();
  }

  /** No layout here: every position is at the top left. */
  default @NotNull java.awt.Point logicalPositionToXY(@NotNull LogicalPosition pos) {
    return new java.awt.Point(0, 0);
  }

  /** No layout here: every point is at the start of the text. */
  default @NotNull LogicalPosition xyToLogicalPosition(@NotNull java.awt.Point p) {
    return new LogicalPosition(0, 0);
  }

  default int logicalPositionToOffset(@NotNull LogicalPosition pos) {
    return 0;
  }

  /** Not bound to a project here. */
  default @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project getProject() {
    return null;
  }

  default boolean isDisposed() {
    return false;
  }

  /** Scrolls nothing here. */
  default @NotNull ScrollingModel getScrollingModel() {
    return new ScrollingModel() { };
  }

  /** The line of the offset and its column from the line start. */
  default @NotNull LogicalPosition offsetToLogicalPosition(int offset) {
    int line = getDocument().getLineNumber(offset);
    return new LogicalPosition(line, offset - getDocument().getLineStartOffset(line));
  }
}
