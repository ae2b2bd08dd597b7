// Stand-in for the host: rewrites text copied from or pasted into an editor (registered as copyPastePreProcessor).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CopyPastePreProcessor {
  /** The text to put on the clipboard instead of the selection's text; null keeps it. */
  @Nullable String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text);

  /** The text to insert instead of the clipboard's text. */
  @NotNull String preprocessOnPaste(Project project, PsiFile file, Editor editor, String text, @Nullable RawText rawText);

  /** Whether every document is committed before the paste is preprocessed. */
  default boolean requiresAllDocumentsToBeCommitted(@NotNull Editor editor, @NotNull Project project) {
    return true;
  }
}
