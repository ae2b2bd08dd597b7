// Stand-in for the host: what is typed after a completed item (nothing, a dot, a comma, ...).
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;

public abstract class TailType {
  public static final TailType NONE = new CharTailType((char)0);
  public static final TailType DOT = new CharTailType('.');
  public static final TailType SPACE = new CharTailType(' ');

  /** Writes the tail at the offset and returns the offset after it. */
  public abstract int processTail(Editor editor, int tailOffset);

  static class CharTailType extends TailType {
    private final char myChar;

    CharTailType(char c) {
      myChar = c;
    }

    @Override
    public int processTail(Editor editor, int tailOffset) {
      if (myChar == 0) return tailOffset;
      editor.getDocument().insertString(tailOffset, String.valueOf(myChar));
      editor.getCaretModel().moveToOffset(tailOffset + 1);
      return tailOffset + 1;
    }
  }
}
