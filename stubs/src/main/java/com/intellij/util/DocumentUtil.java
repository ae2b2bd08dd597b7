// Stand-in for the host: helpers on documents.
package com.intellij.util;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  /** Whether the offset is at the end of its line: before a line break or at the end of the text. */
  public static boolean isAtLineEnd(int offset, @NotNull Document document) {
    String text = document.getText();
    return offset == text.length() || text.charAt(offset) == '\n' || text.charAt(offset) == '\r';
  }

  /** Runs the changes to the document as one bulk update (here: just runs them). */
  public static void executeInBulk(@NotNull Document document, boolean inBulkUpdate, @NotNull Runnable task) {
    task.run();
  }

  /** Runs the changes under write access, outside the undo history (here: under write access). */
  public static void writeInRunUndoTransparentAction(@NotNull Runnable runnable) {
    com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(runnable);
  }
}
