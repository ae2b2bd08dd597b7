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
}
