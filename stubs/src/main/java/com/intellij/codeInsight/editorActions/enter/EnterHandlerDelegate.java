// Stand-in for the host: a language's hook into the Enter key handler.
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface EnterHandlerDelegate {
  /** What the Enter handler does after a delegate ran: Continue hands over to the next delegate. */
  enum Result {
    Continue
  }

  /** Runs after the line break was typed. */
  Result postProcessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext);
}
