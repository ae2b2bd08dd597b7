// Stand-in for the host: the typing handler that wraps a selection in the quote or brace typed over it.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class SelectionQuotingTypedHandler {
  /** Lets a language keep the plain replacement of a selection by the typed character. */
  public abstract static class DequotingFilter {
    public abstract boolean skipReplacementQuotesOrBraces(@NotNull PsiFile file, @NotNull Editor editor, @NotNull String selectedText, char c);
  }
}
