// Stand-in for the host: the handler of an editor action.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditorActionHandler {
  protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
  }

  public final void execute(@NotNull Editor editor, @Nullable Caret contextCaret, DataContext dataContext) {
    // Calls once with the caret; IntelliJ may loop over carets.
    doExecute(editor, contextCaret, dataContext);
  }
}
