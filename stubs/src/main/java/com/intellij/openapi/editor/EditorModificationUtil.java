// Stand-in for the host: edits at the caret.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public final class EditorModificationUtil {
  private EditorModificationUtil() {
  }

  /** Inserts the text at the caret and moves the caret after it. */
  public static void insertStringAtCaret(@NotNull Editor editor, @NotNull String s) {
    EditorModificationUtilEx.insertStringAtCaret(editor, s);
  }

  /** Moves the caret by that many characters. */
  public static void moveCaretRelatively(@NotNull Editor editor, int caretShift) {
    editor.getCaretModel().moveToOffset(editor.getCaretModel().getOffset() + caretShift);
  }
}
