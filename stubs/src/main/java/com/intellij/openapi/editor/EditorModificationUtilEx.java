// Stand-in for the host: edits at the caret.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public final class EditorModificationUtilEx {
  /** Inserts the text at the caret and moves the caret after it. */
  public static void insertStringAtCaret(@NotNull Editor editor, @NotNull String s) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, s);
    editor.getCaretModel().moveToOffset(offset + s.length());
  }

  /** Inserts the text at the caret and puts the caret that many characters after the insertion start (no overwrite mode here). */
  public static void insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toProcessOverwriteMode, int caretShift) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, s);
    editor.getCaretModel().moveToOffset(offset + caretShift);
  }
}
