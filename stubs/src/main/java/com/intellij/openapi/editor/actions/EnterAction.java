// Stand-in for the host: the editor's Enter action.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public final class EnterAction {
  private EnterAction() {
  }

  /** Breaks the line at the caret and puts the caret at the start of the new line (no indent here). */
  public static void insertNewLineAtCaret(@NotNull Editor editor) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, "\n");
    editor.getCaretModel().moveToOffset(offset + 1);
  }
}
