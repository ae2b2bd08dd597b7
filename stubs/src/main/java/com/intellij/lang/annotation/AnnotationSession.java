// Stand-in for the host: one annotation pass over a file.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class AnnotationSession {
  private final PsiFile myFile;

  public AnnotationSession(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  /** The least severity the pass keeps; null keeps every severity. */
  public @org.jetbrains.annotations.Nullable HighlightSeverity getMinimumSeverity() {
    return null;
  }

  /** The part of the file the pass highlights: here the whole file. */
  public @NotNull com.intellij.openapi.util.TextRange getHighlightRange() {
    return myFile.getTextRange();
  }

  /** The part highlighted first (the visible one in an editor): here the whole file. */
  public @NotNull com.intellij.openapi.util.TextRange getPriorityRange() {
    return myFile.getTextRange();
  }
}
