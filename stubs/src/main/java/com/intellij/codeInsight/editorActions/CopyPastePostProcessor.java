// Stand-in for the host: gathers data on copy and applies it after paste (registered as copyPastePostProcessor).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;

public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
  /** The data to keep with the text copied from the given ranges of the file. */
  public abstract @NotNull List<T> collectTransferableData(@NotNull PsiFile file, @NotNull Editor editor,
                                                           int[] startOffsets, int[] endOffsets);

  /** The data this processor kept in the clipboard content; none here. */
  public @NotNull List<T> extractTransferableData(Transferable content) {
    return Collections.emptyList();
  }

  /** Applies the kept data to the text pasted within bounds. */
  public void processTransferableData(Project project, Editor editor, RangeMarker bounds, int caretOffset,
                                      Ref<Boolean> indented, List<T> values) {
  }
}
