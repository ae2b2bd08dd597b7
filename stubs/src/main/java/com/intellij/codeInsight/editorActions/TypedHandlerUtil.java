// Stand-in for the host: pairing of generic angle brackets while typing, read from the editor highlighter's tokens.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public final class TypedHandlerUtil {
  private TypedHandlerUtil() {
  }

  /** Whether a typed '>' only stepped over the closing bracket of a pair: never here. */
  public static boolean handleGenericGT(@NotNull Editor editor, @NotNull IElementType lt, @NotNull IElementType gt, @NotNull TokenSet invalidInsideReference) {
    return false;
  }

  /**
   * Adds the closing '>' after the '<' just typed before the caret, unless the tokens after the caret, up to one that cannot
   * stand inside a reference, already close it.
   */
  public static void handleAfterGenericLT(@NotNull Editor editor, @NotNull IElementType lt, @NotNull IElementType gt, @NotNull TokenSet invalidInsideReference) {
    int offset = editor.getCaretModel().getOffset();
    int open = 1;
    for (HighlighterIterator it = editor.getHighlighter().createIterator(offset); !it.atEnd() && !invalidInsideReference.contains(it.getTokenType()); it.advance()) {
      if (it.getTokenType() == lt) open++;
      else if (it.getTokenType() == gt && --open == 0) return;
    }
    editor.getDocument().insertString(offset, ">");
  }

  /** Whether the token ending at the offset is a name that starts with a capital (a class's), or a dot where one may stand. */
  public static boolean isAfterClassLikeIdentifierOrDot(int offset, @NotNull Editor editor, @NotNull IElementType dot, @NotNull IElementType identifier, boolean allowAfterDot) {
    if (offset == 0) return false;
    HighlighterIterator it = editor.getHighlighter().createIterator(offset - 1);
    if (it.atEnd() || it.getEnd() != offset) return false;
    if (it.getTokenType() == dot) return allowAfterDot;
    return it.getTokenType() == identifier && Character.isUpperCase(editor.getDocument().getCharsSequence().charAt(it.getStart()));
  }
}
