// Stand-in for the host: the tail that types a comma.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import com.intellij.openapi.editor.Editor;

public class CommaTailType extends TailType {
  public static final TailType INSTANCE = new CommaTailType();

  @Override
  public int processTail(Editor editor, int tailOffset) {
    editor.getDocument().insertString(tailOffset, ",");
    editor.getCaretModel().moveToOffset(tailOffset + 1);
    return tailOffset + 1;
  }
}
