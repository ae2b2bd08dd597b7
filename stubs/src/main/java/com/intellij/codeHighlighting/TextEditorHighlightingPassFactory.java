// Stand-in for the host: makes the highlighting pass of a file open in an editor.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextEditorHighlightingPassFactory {
  @Nullable
  TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor);

  /** The pass for a file that has a document but no editor; none by default. */
  default @Nullable TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull com.intellij.openapi.editor.Document document) {
    return null;
  }
}
